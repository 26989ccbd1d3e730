/*
 * Builds a parameterless apps.deleteAppRequests call for the VK SDK and parses the response field
 * as an integer.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * apps.deleteAppRequests: удаляет все игровые запросы текущего пользователя
 */
public class RqDeleteGameRequest extends VKRequest<Integer> {

    public RqDeleteGameRequest() {
        super("apps.deleteAppRequests");
    }

    @Override
    public Integer parse(JSONObject r) throws JSONException {
        // getInt throws JSONException when response is missing or not a number, so the request
        // fails.
        return r.getInt("response");
    }
}
