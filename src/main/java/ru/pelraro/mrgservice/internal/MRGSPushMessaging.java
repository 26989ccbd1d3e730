package ru.pelraro.mrgservice.internal;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;

/**
 * Remote push messaging. Remote push services (FCM, HMS) are not in this build, so it only keeps the options.
 */
public class MRGSPushMessaging {
    private static volatile MRGSPushMessaging instance = null;

    @Nullable
    private final Bundle options;

    private MRGSPushMessaging(@Nullable final Bundle options) {
        this.options = options;
    }

    public static void init(@Nullable final Bundle options) {
        instance = new MRGSPushMessaging(options);
    }

    @NonNull
    public static MRGSPushMessaging getInstance() {
        if (instance == null) {
            init(null);
        }
        return instance;
    }

    public void initialize(@Nullable final Context context) {
        MRGSLog.v("MRGSPushMessaging.initialize: no remote push service in this build, options: " + this.options);
    }
}
