/*
 * Runs a Huawei in-app purchase flow on behalf of the billing code: a caller passes a resolution
 * Status to launchBilling, this activity starts it for result, then parses the outcome and hands
 * the response code and purchase info to MRGSHuaweiBilling.onPurchasesUpdated before finishing.
 * The Status travels as an intent extra and is kept in saved state so a recreated activity still
 * holds it.
 */
package ru.pelraro.mrgservice.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;

import ru.pelraro.mrgservice.MRGSHuaweiBilling;
import ru.pelraro.mrgservice.MRGSLog;

public class HuaweiBillingProxyActivity extends Activity {

    private static final String TAG = "ProxyBillingActivity";
    private static final String KEY_RESOLUTION = "resolution";
    /**
     * Matched in onActivityResult to tell the purchase result apart from any other result
     * delivered here.
     */
    private static final int REQUEST_CODE_LAUNCH_ACTIVITY = 100;
    private static final int RESPONSE_CODE_OK = 0;

    private Status resolution;

    public static void launchBilling(@NonNull Context context, @NonNull Status resolution) {

        Intent intent = new Intent(context, HuaweiBillingProxyActivity.class);
        intent.putExtra(KEY_RESOLUTION, resolution);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flow is started only on first creation; after recreation it is already running and
        // its result still arrives in onActivityResult, so starting it again would open a second
        // purchase screen.
        if (savedInstanceState == null) {
            MRGSLog.vp(TAG + " Launching Huawei Store billing flow");

            this.resolution = getIntent().getParcelableExtra(KEY_RESOLUTION);

            try {
                resolution.startResolutionForResult(this, REQUEST_CODE_LAUNCH_ACTIVITY);

            } catch (IntentSender.SendIntentException e) {
                MRGSLog.vp(TAG + " Got exception while trying to start a purchase flow: "
                        + e);

                // Reports failure as code -1 with no purchase info, so the billing listener still
                // gets a callback when the flow never starts.
                MRGSHuaweiBilling.instance().onPurchasesUpdated(-1, null);
                finish();
            }
        } else {
            MRGSLog.vp(TAG + " Launching Play Store billing flow from savedInstanceState");
            this.resolution = savedInstanceState.getParcelable(KEY_RESOLUTION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_RESOLUTION, resolution);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_LAUNCH_ACTIVITY) {
            int responseCode = IapClientHelper.parseRespCodeFromIntent(data);

            // The mismatch is only logged; the response code is forwarded below in every case.
            if (!(resultCode == RESULT_OK && responseCode == RESPONSE_CODE_OK)) {
                MRGSLog.vp(
                    TAG + " Activity finished with resultCode " + resultCode
                        + " and billing's responseCode: " + responseCode);
            }

            IapClient iapClient = Iap.getIapClient(this);
            PurchaseResultInfo purchaseResultInfo = iapClient.parsePurchaseResultInfoFromIntent(data);
            MRGSHuaweiBilling.instance().onPurchasesUpdated(responseCode, purchaseResultInfo);

        } else {
            MRGSLog.vp(
                TAG + " Got onActivityResult with wrong requestCode: " + requestCode + "; skipping...");
        }

        // Finishing in both branches keeps this proxy from staying on screen after the flow
        // returns.
        finish();
    }
}
