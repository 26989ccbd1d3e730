/*
 * Returns the app's internal files directory path with a trailing separator, ready for appending a
 * file name.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import java.io.File;

public class MRGSFileManager {
    public static String getWritableAppPath(Context context) {
        return context.getFilesDir().getPath() + File.separator;
    }
}
