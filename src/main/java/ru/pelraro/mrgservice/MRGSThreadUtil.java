/*
 * Runs work off or on the Android main thread: background tasks go to one shared cached thread
 * pool, and UI tasks go to the main looper.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MRGSThreadUtil {
    /**
     * A cached pool creates threads as needed and reuses idle ones, so background tasks run in
     * parallel with no fixed limit.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void invokeInBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Выполняет сразу, если вызван из главного потока, иначе ставит в очередь главного потока.
     */
    public static void invokeInUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Each call posts through a new Handler on the main looper, so the runnable runs later
            // rather than before this method returns.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
