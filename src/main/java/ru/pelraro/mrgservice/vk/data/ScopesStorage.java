/*
 * Caches a list of VK permission names across app launches. The list is stored as one JSON array
 * string under a single key in its own private SharedPreferences file. save overwrites the whole
 * list, load parses it back or gives null, and reset empties the file.
 */
package ru.pelraro.mrgservice.vk.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSLog;

/**
 * Кэш разрешений, выданных пользователем VK
 */
public class ScopesStorage {
    private static final String PREFERENCES = "ru.pelraro.mrgservice.vk.scopes";
    private static final String KEY_SCOPES = "scopes";

    private final SharedPreferences preferences;

    public ScopesStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void save(List<String> scopes) {
        // The list becomes JSON text such as ["friends","wall"]; apply updates the in-memory
        // preferences at once and writes to disk in the background.
        preferences.edit().putString(KEY_SCOPES, new JSONArray(scopes).toString()).apply();
    }

    @Nullable
    public List<String> load() {
        // Null means nothing was saved or reset ran; a saved empty list still comes back as an
        // empty list, not null.
        String saved = preferences.getString(KEY_SCOPES, null);
        if (saved == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(saved);
            List<String> scopes = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                scopes.add(array.getString(i));
            }
            return scopes;
        } catch (JSONException e) {
            MRGSLog.error("ScopesStorage: can not read scopes " + e.getMessage());
            return null;
        }
    }

    public void reset() {
        preferences.edit().clear().apply();
    }
}
