package ru.pelraro.mrgservice.internal.identifier.google;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
    Рекламный идентификатор Google: привязка к сервису Google Play Services и чтение id через его binder
 */
public class GoogleAdvertisingIdClient {
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;
    private static final long BIND_TIMEOUT_SECONDS = 10;

    @NonNull
    @WorkerThread
    public AdInfo getAdvertisingIdInfo(@NonNull Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // бросает NameNotFoundException, если Google Play Services не установлены
        context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);

        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        final Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play Services advertising id service not bound");
        }
        try {
            final IBinder binder = binders.poll(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play Services advertising id service not connected");
            }
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(SERVICE_INTERFACE);
                binder.transact(TRANSACTION_GET_ID, data, reply, 0);
                reply.readException();
                return new AdInfo(reply.readString());
            } finally {
                reply.recycle();
                data.recycle();
            }
        } finally {
            context.unbindService(connection);
        }
    }

    public static final class AdInfo {
        @Nullable
        private final String id;

        AdInfo(@Nullable String id) {
            this.id = id;
        }

        @Nullable
        public String getId() {
            return id;
        }
    }
}
