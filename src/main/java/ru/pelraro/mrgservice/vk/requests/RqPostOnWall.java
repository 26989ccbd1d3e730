/*
 * Builds a VK wall.post call from an MRGSVKPostOnWall and returns the created post's id, read from
 * response.post_id.
 */
package ru.pelraro.mrgservice.vk.requests;

import android.text.TextUtils;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.vk.MRGSVK;

/**
 * wall.post: запись на стене, ответ - id записи
 */
public class RqPostOnWall extends VKRequest<Integer> {

    public RqPostOnWall(MRGSVK.MRGSVKPostOnWall post) {
        super("wall.post");
        addParam("owner_id", post.getUserId());
        addParam("message", post.getMessage());
        // Attachments are sent only when there is at least one photo URI, joined with commas:
        // ["a","b"] becomes a,b.
        if (post.getPhotoUris() != null && !post.getPhotoUris().isEmpty()) {
            addParam("attachments", TextUtils.join(",", post.getPhotoUris()));
        }
        // The flag is sent as 1 or 0.
        addParam("friends_only", post.isFriendsOnly() ? 1 : 0);
    }

    @Override
    public Integer parse(JSONObject r) throws JSONException {
        return r.getJSONObject("response").getInt("post_id");
    }
}
