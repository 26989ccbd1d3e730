/*
 * Thin wrappers over android.util.Log that write every message under the single tag MRGService. A
 * null message is logged as the text "null", through String.valueOf. The function() variants log
 * the calling method's class and name, taken from the current stack.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

public class MRGSLog {
    public static final String LOG_TAG = "MRGService";

    public static void v(String message) {
        Log.v(LOG_TAG, String.valueOf(message));
    }

    public static void d(String message) {
        Log.d(LOG_TAG, String.valueOf(message));
    }

    /**
     * Лог с данными пользователя (покупки, идентификаторы).
     */
    public static void vp(String message) {
        // Logged at the same verbose level as v; only the method name marks the message as
        // carrying user data.
        Log.v(LOG_TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(LOG_TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable throwable) {
        Log.e(LOG_TAG, String.valueOf(message), throwable);
    }

    /**
     * Логирует имя вызвавшего метода.
     */
    public static void function() {
        Log.v(LOG_TAG, caller());
    }

    public static void function(boolean withThread) {
        Log.v(LOG_TAG, withThread ? caller() + " [" + Thread.currentThread().getName() + "]" : caller());
    }

    private static String caller() {
        // [0] caller, [1] function, [2] вызвавший function метод (у Thread.getStackTrace на Android есть лишний кадр VM)
        final StackTraceElement[] trace = new Throwable().getStackTrace();
        // Index 2 is the method that called function(). If the trace is shorter, the last frame it
        // holds is used instead.
        final StackTraceElement element = trace.length > 2 ? trace[2] : trace[trace.length - 1];
        return element.getClassName() + "." + element.getMethodName();
    }
}
