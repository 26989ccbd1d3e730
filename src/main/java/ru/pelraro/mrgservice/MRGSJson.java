/*
 * Converts JSON text into MRGSMap and MRGSList trees, and plain Maps and Lists back into JSON
 * text, recursing through nested objects and arrays. JSON null maps to Java null, and Java null
 * maps back to JSONObject.NULL. mapWithString logs any failure and returns null, while
 * listWithString lets JSONException reach its caller.
 */
package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MRGSJson {
    public static MRGSMap mapWithString(String json) {
        try {
            // A top-level object always converts to an MRGSMap, so the cast holds; array text
            // fails in the JSONObject constructor and yields null.
            return (MRGSMap) fromJson(new JSONObject(json));
        } catch (Exception e) {
            MRGSLog.error("MRGSJson mapWithString failed: " + e.getMessage());
            return null;
        }
    }

    public static String stringWithMap(Map<?, ?> map) {
        return toJson(map).toString();
    }

    static MRGSList listWithString(String json) throws JSONException {
        return (MRGSList) fromJson(new JSONArray(json));
    }

    static String stringWithList(List<?> list) {
        return toJson(list).toString();
    }

    private static Object toJson(Object value) {
        if (value instanceof Map) {
            final JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys go through String.valueOf, so an Integer key 1 becomes "1"; a value
                    // JSONObject refuses, such as a NaN double, is logged and its entry skipped.
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (JSONException e) {
                    MRGSLog.error("MRGSJson skip value of " + entry.getKey() + ": " + e.getMessage());
                }
            }
            return object;
        }
        if (value instanceof List) {
            final JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Other values pass through unchanged, and null becomes JSONObject.NULL so the key stays
        // present.
        return value == null ? JSONObject.NULL : value;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            final MRGSMap map = new MRGSMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                // Numbers come back in the type org.json parsed, such as Integer for 5.
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final MRGSList list = new MRGSList();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL turns into null, so {"a":null} gives a map holding key a with a null
        // value.
        return value == JSONObject.NULL ? null : value;
    }
}
