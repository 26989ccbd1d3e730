/*
 * Collects two device identifiers asynchronously and returns them together as an OpenUDID: first a
 * Google-based device id, then the Huawei advertising id. The Google part is either a legacy hash
 * of the Android ID and build serial, or the Google advertising id. When that lookup gives
 * nothing, it falls back to a locally derived id. Both advertising-id lookups run in AsyncTasks
 * because the retrieve methods refuse to run on the main thread. Each callback fires on the UI
 * thread if the lookup was started from it, and otherwise on the background worker.
 */
package ru.pelraro.mrgservice.gdpr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import java.math.BigInteger;
import java.security.SecureRandom;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.identifier.google.GoogleAdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.huawei.HuaweiAdvertisingIdClient;

/*
    Отвечает за получение идентификаторов устройства/приложения
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class OpenUDIDHelper {
    private static final String TAG = "MRGSGDPR";

    /**
     * The Huawei lookup starts only inside the Google callback, so the two run one after the
     * other. If the Google result arrived on the background worker, the Huawei task is started
     * from that thread, and its result, and so the final callback, also arrive off the UI thread.
     */
    static void getOpenUDID(@NonNull final CallbackOpenUDID callback) {
        getGoogleOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(final String openUDID) {
                getHuaweiAdvertisingIdCallback(new MRGSDevice.CallbackOpenUDID() {
                    @Override
                    public void result(String huaweiAdvertisingId) {
                        callback.result(new OpenUDID(openUDID, huaweiAdvertisingId));
                    }
                });
            }
        });
    }

    static void getGoogleOpenUDID(@NonNull final MRGSDevice.CallbackOpenUDID callback) {
        // MRGSDevice decides which branch runs; the legacy branch answers synchronously on the
        // caller's thread.
        if (MRGSDevice.shouldUseOldUDIDMethod()) {
            callback.result(getOpenUDIDOld());
        } else {
            generateMrgsDeviceId(callback);
        }
    }

    private static void generateMrgsDeviceId(final MRGSDevice.CallbackOpenUDID callbackOpenUDID) {
        getAdvertisingIdCallback(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String advertisingId) {
                String deviceId;
                // A null or empty advertising id, e.g. when Play Services are absent or the lookup
                // failed, falls back to generateOpenUDIDOld.
                if (advertisingId != null && !advertisingId.equals(""))
                    deviceId = advertisingId;
                else
                    deviceId = generateOpenUDIDOld();

                Log.v(TAG, "generateMrgsDeviceId: " + deviceId);

                callbackOpenUDID.result(deviceId);
            }
        });
    }

    private static String generateOpenUDIDOld() {
        // A stored value takes precedence. Otherwise the Android ID is used, and it is replaced by
        // a random value when it is null, equal to the listed constant, or shorter than 15
        // characters.
        String result = MRGS.getUserDefaults("OpenUdid", null);
        if (result == null) {
            result = MRGSDevice.instance().getAndroidId();
            if (result == null || result.equals("9774d56d682e549c") || result.length() < 15) {
                SecureRandom random = new SecureRandom();
                // 64 random bits printed in hex give at most 16 digits; leading zero digits are
                // dropped, so the result can be shorter.
                result = new BigInteger(64, random).toString(16);
            }
        }
        return result;
    }

    private static void getAdvertisingIdCallback(final MRGSDevice.CallbackOpenUDID cb) {
        final Looper mainLooper = Looper.getMainLooper();
        // Captured before the task starts, because inside doInBackground the current thread is
        // always the worker.
        final boolean uiThread = mainLooper.getThread() == Thread.currentThread();

        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... voids) {
                Log.d(TAG,
                        "AsyncTask.doInBackground() called with: callback = [" + cb
                                + "] uiTread = " + uiThread);
                String id = retrieveAdvertisingId();
                // Exactly one of the two branches delivers the result, so the callback runs once
                // per call.
                if (!uiThread)
                    cb.result(id);
                return id;
            }

            @Override
            protected void onPostExecute(String id) {
                super.onPostExecute(id);
                Log.d(TAG, "AsyncTask.onPostExecute() called with: callback = [" + cb
                        + "] uiTread = " + uiThread);
                if (uiThread)
                    cb.result(id);
            }
        }.execute();
    }

    private static String retrieveAdvertisingId() {
        final Looper mainLooper = Looper.getMainLooper();
        final boolean mainThread = mainLooper.getThread() == Thread.currentThread();
        String id = null;
        // Guards direct callers; when reached through the AsyncTask this branch always runs. A
        // null app context leaves the id null.
        if (!mainThread) {
            try {
                Context context = MRGService.getAppContext();
                if (context != null) {
                    id = new GoogleAdvertisingIdClient().getAdvertisingIdInfo(context).getId();
                }
            } catch (NoClassDefFoundError e) {
                Log.v(TAG, "Google Play Services not found! Could not retrieve Advertising ID: "
                        + e.getMessage());
            } catch (Exception e) {
                Log.v(TAG, "Fail to retrieve Advertising ID: " + e.getMessage());
            }
        } else {
            Log.v(TAG, "It is not allowed to retrieve Advertising ID in UI-tread");
        }
        return id;
    }

    @Deprecated
    private static String getOpenUDIDOld() {
        try {
            int version = MRGService.getAppContext().getApplicationInfo().targetSdkVersion;
            // Only logs when the target SDK is above 22; the legacy id is still returned. A null
            // app context throws the caught NullPointerException, which is logged in the same way.
            if (version > Build.VERSION_CODES.LOLLIPOP_MR1) {
                Log.e(TAG, "Invalid call of getOpenUDIDOld on targetSdkVersion = " + version);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
        }
        return generateMailRuId();
    }

    private static String generateMailRuId() {
        // The same device gives the same hash as long as its Android ID and build serial stay the
        // same.
        return MRGS.md5(MRGSDevice.instance().getAndroidId()
                + MRGSDevice.instance().getBuildSerial());
    }

    private static void getHuaweiAdvertisingIdCallback(@NonNull final MRGSDevice.CallbackOpenUDID callback) {
        final Looper mainLooper = Looper.getMainLooper();
        // Same thread capture and single-delivery rule as getAdvertisingIdCallback.
        final boolean uiThread = mainLooper.getThread() == Thread.currentThread();

        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... voids) {
                Log.d(TAG,
                        "AsyncTask.doInBackground() called with: callback = [" + callback
                                + "] uiTread = " + uiThread);
                String id = retrieveHuaweiAdvertisingId();
                if (!uiThread)
                    callback.result(id);
                return id;
            }

            @Override
            protected void onPostExecute(String id) {
                super.onPostExecute(id);
                Log.d(TAG, "AsyncTask.onPostExecute() called with: callback = [" + callback
                        + "] uiTread = " + uiThread);
                if (uiThread)
                    callback.result(id);
            }
        }.execute();
    }

    @Nullable
    @WorkerThread
    private static String retrieveHuaweiAdvertisingId() {
        final Looper mainLooper = Looper.getMainLooper();
        final boolean mainThread = mainLooper.getThread() == Thread.currentThread();
        String id = null;
        if (!mainThread) {
            try {
                Context context = MRGService.getAppContext();
                if (context != null) {
                    id = new HuaweiAdvertisingIdClient().getAdvertisingIdInfo(context).getId();
                }
            } catch (NoClassDefFoundError e) {
                Log.v(TAG, "Huawei Services not found! Could not retrieve Advertising ID: "
                        + e.getMessage());
            } catch (Exception e) {
                Log.v(TAG, "Fail to retrieve Advertising ID: " + e.getMessage());
            }
        } else {
            Log.v(TAG, "It is not allowed to retrieve Advertising ID in UI-tread");
        }
        return id;
    }

    public interface CallbackOpenUDID {
        void result(@NonNull OpenUDID openUDID);
    }
}
