/*
 * VK apps.sendRequest call that sends a request-type game request to one user and returns the new
 * request's integer id.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * apps.sendRequest: игровой запрос пользователю, ответ - id запроса
 */
public class RqGameRequest extends VKRequest<Integer> {

    public RqGameRequest(int userId, String text, boolean friendsOnly) {
        super("apps.sendRequest");
        // Takes exactly one recipient id per request.
        addParam("user_id", userId);
        addParam("text", text);
        addParam("type", "request");
        // The flag is sent as a number: true becomes 1 and false 0.
        addParam("friends_only", friendsOnly ? 1 : 0);
    }

    @Override
    public Integer parse(JSONObject r) throws JSONException {
        return r.getInt("response");
    }
}
