/*
 * VK friends.get request for the current user; RqUsersInfo turns the returned items into MRGSUser
 * objects.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ru.pelraro.mrgservice.MRGSUser;

/**
 * friends.get: друзья текущего пользователя
 */
public class RqFriends extends VKRequest<List<MRGSUser>> {

    public RqFriends() {
        super("friends.get");
        // Asks for the same fields that RqUsersInfo.toUsers reads, so names and avatars get
        // filled.
        addParam("fields", RqUsersInfo.USER_FIELDS);
    }

    @Override
    public List<MRGSUser> parse(JSONObject r) throws JSONException {
        // Here the users sit under response.items, unlike users.get, where response is the array
        // itself.
        return RqUsersInfo.toUsers(r.getJSONObject("response").getJSONArray("items"));
    }
}
