/*
 * VK apps.getFriendsList request, created only through its two factories, that returns the listed
 * friends as integer user ids.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * apps.getFriendsList: id друзей для приглашения (invite) или для игровых запросов (request)
 */
public class RqFriendsForGameRequest extends VKRequest<List<Integer>> {

    /**
     * Private, so type can only be invite or request, the two values the factories pass.
     */
    private RqFriendsForGameRequest(String type) {
        super("apps.getFriendsList");
        addParam("type", type);
        // extended 0 keeps items as bare numbers; parse reads them with getInt, which would throw
        // on objects.
        addParam("extended", 0);
    }

    public static RqFriendsForGameRequest forInvite() {
        return new RqFriendsForGameRequest("invite");
    }

    public static RqFriendsForGameRequest forRequest() {
        return new RqFriendsForGameRequest("request");
    }

    @Override
    public List<Integer> parse(JSONObject r) throws JSONException {
        // Ids are returned in the order VK lists them; an empty items array gives an empty list.
        JSONArray items = r.getJSONObject("response").getJSONArray("items");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getInt(i));
        }
        return ids;
    }
}
