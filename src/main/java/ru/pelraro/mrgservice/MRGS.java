/*
 * Static helpers shared by the library: a query-string encoder that flattens nested maps and
 * lists, string reads from the MRGSUserDefaults preferences of the app context, an MD5 hex digest,
 * an installed-package check, a random UUID and the current Unix time in seconds.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.PackageManager;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MRGS {
    private static final String USER_DEFAULTS = "MRGSUserDefaults";

    /**
     * Параметры в виде строки запроса; вложенные словари и списки как prefix[key].
     */
    public static String formatForHTTP(Map<?, ?> params, String prefix) {
        final StringBuilder builder = new StringBuilder();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            // Top-level keys stay bare and nested ones become prefix[key], so {a={b=1}, c=[x, y]}
            // encodes as a%5Bb%5D=1&c%5B0%5D=x&c%5B1%5D=y, in the map's iteration order.
            appendForHTTP(builder, prefix == null ? String.valueOf(entry.getKey()) : prefix + "[" + entry.getKey() + "]", entry.getValue());
        }
        return builder.toString();
    }

    private static void appendForHTTP(StringBuilder builder, String key, Object value) {
        if (value instanceof Map) {
            final String nested = formatForHTTP((Map<?, ?>) value, key);
            if (nested.length() > 0) {
                // The nested result is built in its own builder, so an empty map adds nothing and
                // an ampersand appears only between real pairs.
                builder.append(builder.length() > 0 ? "&" : "").append(nested);
            }
        } else if (value instanceof List) {
            final List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                // List elements are indexed from 0 and recurse, so they may hold maps or further
                // lists; an empty list adds nothing.
                appendForHTTP(builder, key + "[" + i + "]", list.get(i));
            }
        } else {
            try {
                // A null value becomes an empty string, giving key= in the output.
                builder.append(builder.length() > 0 ? "&" : "")
                        .append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static String getUserDefaults(String key, String defaultValue) {
        final Context context = MRGService.getAppContext();
        // Before MRGService has an app context, the default comes back unchanged.
        if (context == null) {
            return defaultValue;
        }
        return context.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static String md5(String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte, negative ones included, turns into two lowercase hex digits, so the
                // result is 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            MRGSLog.error("MRGS md5 failed", e);
            return "";
        }
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            MRGService.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // getPackageInfo throws NameNotFoundException for a package that is not installed;
            // flags 0 asks for no extra details.
            return false;
        }
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static long timeUnix() {
        return System.currentTimeMillis() / 1000;
    }
}
