// Stand-in for the HMS IAP payment screen: pays only when a test's own call set the next payment paid
// (IapClient.setNextPaymentPaid), otherwise answers cancelled (60000); the answer goes back as the activity result.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IapPaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = IapClient.pay(getIntent());
        boolean paid = answer.getIntExtra("returnCode", IapClient.ORDER_STATE_CANCEL) == IapClient.ORDER_STATE_SUCCESS;
        setResult(paid ? RESULT_OK : RESULT_CANCELED, answer);
        finish();
    }
}
