/*
 * VK users.get request for one id or a list of ids. It also holds the conversion from VK user JSON
 * to MRGSUser objects that RqFriends reuses.
 */
package ru.pelraro.mrgservice.vk.requests;

import android.text.TextUtils;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

/**
 * users.get: информация о пользователях
 */
public class RqUsersInfo extends VKRequest<List<MRGSUser>> {
    /**
     * Package-private and reused by RqFriends, so both requests ask for exactly what toUsers
     * reads.
     */
    static final String USER_FIELDS = "first_name,last_name,photo_100";

    public RqUsersInfo(String id) {
        this(Collections.singletonList(id));
    }

    public RqUsersInfo(List<String> ids) {
        super("users.get");
        // Ids go as one comma-joined parameter: ["1","5"] becomes 1,5.
        addParam("user_ids", TextUtils.join(",", ids));
        addParam("fields", USER_FIELDS);
    }

    @Override
    public List<MRGSUser> parse(JSONObject r) throws JSONException {
        // users.get answers with an array directly under response.
        return toUsers(r.getJSONArray("response"));
    }

    static List<MRGSUser> toUsers(JSONArray items) throws JSONException {
        List<MRGSUser> users = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            MRGSUser user = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte);
            // id is required and numeric; a missing or non-numeric id throws JSONException and
            // fails the whole list.
            user.setId(String.valueOf(item.getInt("id")));
            // Missing names become empty strings and trim drops the leftover space: first name Ann
            // with no last name gives Ann.
            user.setName((item.optString("first_name") + " " + item.optString("last_name")).trim());
            // The null fallback leaves avatarUrl null when photo_100 is absent, which RqAvatar
            // reports as no avatar url.
            user.setAvatarUrl(item.optString("photo_100", null));
            users.add(user);
        }
        return users;
    }
}
