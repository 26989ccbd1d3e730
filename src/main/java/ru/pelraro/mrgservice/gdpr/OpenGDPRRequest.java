/*
 * Sends one POST to the GDPR endpoint on a background thread, with the given map encoded into the
 * query string. It reports whether the reply was HTTP 200 to an optional listener on the UI
 * thread. The listener is called once per execute, also when the device is offline or the request
 * throws.
 */
package ru.pelraro.mrgservice.gdpr;

import androidx.annotation.Nullable;

import java.net.HttpURLConnection;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;

public class OpenGDPRRequest {
    private static final String TAG = "OpenGDPRRequest";

    interface RequestListener {
        void onSuccess(boolean success);
    }

    @Nullable
    private final RequestListener listener;

    OpenGDPRRequest(@Nullable RequestListener listener) {
        this.listener = listener;
    }

    void execute(final MRGSMap getParams) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                // With no reachability the request is not attempted and the listener receives
                // false.
                if (MRGSDevice.instance().getReachability() > 0) {
                    try {
                        // A null map gives an empty query, so the URL still ends with a bare
                        // question mark.
                        final String params = getParams != null
                            ? MRGS.formatForHTTP(getParams, null)
                            : "";

                        final MRGSRestClient client = new MRGSRestClient(
                            MRGService.getMRGSHost().getGDPR() + "?" + params);

                        client.Execute(MRGSRestClient.RequestMethod.POST);
                        // Only exactly 200 counts as success; other 2xx codes such as 204 report
                        // false.
                        if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            success = true;
                        }
                    } catch (Throwable e) {
                        MRGSLog.error(TAG + " Failed request cause: "
                            + e.getMessage(), e);
                    }
                }
                onServerResponse(success);
            }
        });
    }

    private void onServerResponse(final boolean success) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(success);
                }
            }
        });
    }
}
