// Stand-in for the VK Android SDK's VKRequest: an API method with its parameters, parsing the JSON answer.
package com.vk.api.sdk.requests;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class VKRequest<T> {
    private final String method;
    private final Map<String, String> params = new LinkedHashMap<>();

    public VKRequest(String method) {
        this.method = method;
    }

    public void addParam(String name, String value) {
        if (value != null) {
            params.put(name, value);
        }
    }

    public void addParam(String name, int value) {
        params.put(name, String.valueOf(value));
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * @param r the whole answer, {"response": ...}
     */
    public abstract T parse(JSONObject r) throws Exception;
}
