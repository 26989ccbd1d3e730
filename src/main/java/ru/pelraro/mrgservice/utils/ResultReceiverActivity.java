/*
 * Lets a caller that holds only a ResultReceiver get an activity result. startIntentForResult
 * launches this activity with the target intent and the receiver as extras. This activity starts
 * the target for result, forwards the outcome to the receiver and then finishes.
 */
package ru.pelraro.mrgservice.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Запускает переданный intent на результат и отдаёт resultCode и данные (ключ ACTIVITY_RESULT) в ResultReceiver.
 */
public class ResultReceiverActivity extends Activity {
    private static final String EXTRA_INTENT = "ru.pelraro.mrgservice.INTENT";
    private static final String EXTRA_RECEIVER = "ru.pelraro.mrgservice.RECEIVER";
    private static final int REQUEST_CODE = 0x01;

    public static void startIntentForResult(Activity activity, Intent intent, ResultReceiver receiver) {
        activity.startActivity(new Intent(activity, ResultReceiverActivity.class)
                .putExtra(EXTRA_INTENT, intent)
                .putExtra(EXTRA_RECEIVER, receiver));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the target only on first creation. After a recreation the target is already
        // running and its result still returns here, so starting it again would launch it twice.
        if (savedInstanceState == null) {
            startActivityForResult(getIntent().getParcelableExtra(EXTRA_INTENT), REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle result = new Bundle();
        // data may be null, for example on cancel, and is then stored as a null value.
        result.putParcelable("ACTIVITY_RESULT", data);
        ((ResultReceiver) getIntent().getParcelableExtra(EXTRA_RECEIVER)).send(resultCode, result);
        // Finishes after any result, whatever its request code.
        finish();
    }
}
