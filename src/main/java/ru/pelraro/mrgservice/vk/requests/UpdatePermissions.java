/*
 * Asks VK for the user's app permission bitmask and translates each set bit known to MRGSVkScope
 * into that scope's name.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.vk.data.MRGSVkScope;

/**
 * account.getAppPermissions: маска разрешений пользователя в названия scope
 */
public class UpdatePermissions extends VKRequest<List<String>> {

    public UpdatePermissions(String userId) {
        super("account.getAppPermissions");
        addParam("user_id", userId);
    }

    @Override
    public List<String> parse(JSONObject r) throws JSONException {
        int mask = r.getInt("response");
        List<String> scopes = new ArrayList<>();
        // Walks the enum in declaration order and keeps every scope whose mask shares a bit with
        // the answer. For example, mask 6 matches scopes with masks 2 and 4. Bits that no scope
        // covers are dropped.
        for (MRGSVkScope scope : MRGSVkScope.values()) {
            if ((mask & scope.scopeMask) != 0) {
                scopes.add(scope.scopeName);
            }
        }
        return scopes;
    }
}
