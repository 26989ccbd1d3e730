/*
 * Keeps an ArrayList of arbitrary objects that can be loaded from and written to a file as UTF-8
 * JSON text. open and save convert through MRGSJson, and toString returns the same JSON text that
 * save writes.
 */
package ru.pelraro.mrgservice;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Список, хранимый на диске в виде JSON.
 */
public class MRGSList extends ArrayList<Object> {
    /**
     * Returns null both when the file does not exist and when reading or parsing fails, so a
     * caller cannot tell a missing file from a broken one.
     */
    public static MRGSList open(String path) {
        final File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {
            final byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
            return MRGSJson.listWithString(new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            MRGSLog.error("MRGSList open " + path + " failed", e);
            return null;
        }
    }

    public boolean save(String path) {
        // Opening the stream replaces any existing file. Try-with-resources closes it on every
        // path, and a failure is logged and reported as false.
        try (FileOutputStream stream = new FileOutputStream(path)) {
            stream.write(MRGSJson.stringWithList(this).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            MRGSLog.error("MRGSList save " + path + " failed", e);
            return false;
        }
    }

    @Override
    public String toString() {
        return MRGSJson.stringWithList(this);
    }
}
