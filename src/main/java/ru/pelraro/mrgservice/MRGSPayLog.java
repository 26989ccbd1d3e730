/*
 * Collects purchase log lines in one shared list. The static log methods format a line and append
 * it under the instance lock. sendToServer ships a copy of the lines, together with an error, to
 * MRGSTransferManager as PayLog and then empties the list.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;
import java.util.List;

/**
 * Журнал покупки: строки копятся и уходят на сервер вместе с ошибкой.
 */
public class MRGSPayLog {
    private static final MRGSPayLog instance = new MRGSPayLog();

    private final List<String> lines = new ArrayList<>();

    public static MRGSPayLog instance() {
        return instance;
    }

    public static void log(String tag, String message) {
        log(tag, message, null);
    }

    public static void log(String tag, String message, Object item) {
        // With a null item the line is just the tag and the message, e.g. log("buy", "start")
        // gives "buy: start".
        final String line = tag + ": " + message + (item != null ? " " + item : "");
        MRGSLog.vp("MRGSPayLog " + line);
        synchronized (instance) {
            instance.lines.add(line);
        }
    }

    public synchronized void sendToServer(String error) {
        MRGSTransferManager.send("PayLog", new MRGSMap()
                .addObject("error", error)
                .addObject("log", new ArrayList<>(lines)));
        lines.clear();
    }

    public synchronized void clear() {
        lines.clear();
    }
}
