/*
 * Reads a device advertising id by binding to a service and calling it over raw Binder.
 * getAdvertisingIdInfo must run off the main thread. It first checks that the service package is
 * installed, then binds with the configured action and waits up to 10 seconds for the binder. It
 * then sends one transaction carrying the interface token and reads back a string id. Once
 * bindService has been called, the connection is unbound on every path. Subclasses supply the
 * package, action, interface descriptor and a name that is used in error messages.
 */
package ru.pelraro.mrgservice.internal.identifier;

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
    Рекламный идентификатор: привязка к сервису устройства и чтение id через его binder (первая транзакция)
 */
public abstract class AdvertisingIdServiceClient {
    /**
     * AIDL numbers an interface's methods in declaration order from FIRST_CALL_TRANSACTION, so
     * this code selects the service's first method.
     */
    private static final int TRANSACTION_GET_ID = IBinder.FIRST_CALL_TRANSACTION;
    private static final long BIND_TIMEOUT_SECONDS = 10;

    private final String servicePackage;
    private final String serviceAction;
    private final String serviceInterface;
    private final String serviceName;

    protected AdvertisingIdServiceClient(@NonNull String servicePackage, @NonNull String serviceAction,
                                         @NonNull String serviceInterface, @NonNull String serviceName) {
        this.servicePackage = servicePackage;
        this.serviceAction = serviceAction;
        this.serviceInterface = serviceInterface;
        this.serviceName = serviceName;
    }

    @NonNull
    @WorkerThread
    public AdInfo getAdvertisingIdInfo(@NonNull Context context) throws Exception {
        // Blocking on the queue below from the main thread would hang, because onServiceConnected
        // is delivered on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // бросает NameNotFoundException, если пакет сервиса не установлен
        context.getPackageManager().getPackageInfo(servicePackage, 0);

        // Capacity 1: only the first binder is kept, and further offers fail without blocking.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A null binder is ignored, which leaves the poll below to time out.
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        final Intent intent = new Intent(serviceAction);
        intent.setPackage(servicePackage);
        // The connection is unbound even when bindService returns false, as Android expects.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            context.unbindService(connection);
            throw new IOException(serviceName + " not bound");
        }
        try {
            // A null result means no connection arrived within BIND_TIMEOUT_SECONDS.
            final IBinder binder = binders.poll(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException(serviceName + " not connected");
            }
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                // The token must match the descriptor the service checks, or the call is rejected.
                // readException then rethrows any exception the service wrote before the id.
                data.writeInterfaceToken(serviceInterface);
                binder.transact(TRANSACTION_GET_ID, data, reply, 0);
                reply.readException();
                // The id is the first string in the reply and may be null.
                return new AdInfo(reply.readString());
            } finally {
                reply.recycle();
                data.recycle();
            }
        } finally {
            // Unbinding after the single call means every getAdvertisingIdInfo call binds anew.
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
