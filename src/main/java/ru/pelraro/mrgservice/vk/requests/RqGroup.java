/*
 * One request class for three VK group methods, chosen by static factory; each takes a group id
 * and yields a Boolean.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Запросы к группам: groups.isMember, groups.join, groups.leave; ответ 1 - да / успешно
 */
public class RqGroup extends VKRequest<Boolean> {

    /**
     * Private, so the method name is always one of the three that the factories pass.
     */
    private RqGroup(String method, String groupId) {
        super(method);
        addParam("group_id", groupId);
    }

    public static RqGroup isGroupMember(String groupId) {
        return new RqGroup("groups.isMember", groupId);
    }

    public static RqGroup joinGroup(String groupId) {
        return new RqGroup("groups.join", groupId);
    }

    public static RqGroup leaveGroup(String groupId) {
        return new RqGroup("groups.leave", groupId);
    }

    @Override
    public Boolean parse(JSONObject r) throws JSONException {
        // Only a response of exactly 1 gives true; 0 or any other number gives false, and a
        // missing or non-numeric response throws JSONException.
        return r.getInt("response") == 1;
    }
}
