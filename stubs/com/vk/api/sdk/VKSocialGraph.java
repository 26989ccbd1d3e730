// Stand-in for VK's servers: an in-memory social graph (users, friends, app installs, app requests, groups, walls)
// that a caller fills; VK.execute gets each API method's answer here as VK's JSON ({"response": ...} or {"error": ...}).
package com.vk.api.sdk;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKScope;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class VKSocialGraph {
    // VK permission bit numbers: index = bit
    private static final List<String> PERMISSION_BITS = Arrays.asList("NOTIFY", "FRIENDS", "PHOTOS", "AUDIO", "VIDEO",
            "", "STORIES", "PAGES", "", "", "STATUS", "NOTES", "MESSAGES", "WALL", "", "ADS", "OFFLINE", "DOCS", "GROUPS",
            "NOTIFICATIONS", "STATS", "", "EMAIL", "", "", "", "", "MARKET");

    private static final Map<Integer, String[]> users = new LinkedHashMap<>(); // id -> first name, last name, photo
    private static final Map<Integer, Set<Integer>> friends = new HashMap<>();
    private static final Set<Integer> appUsers = new HashSet<>();
    private static final Map<Integer, Integer> permissions = new HashMap<>(); // user -> granted mask
    private static final Map<String, Integer> sessions = new HashMap<>(); // access token -> user
    private static final Map<Integer, Set<Integer>> groups = new HashMap<>(); // group -> members
    private static final List<String[]> appRequests = new ArrayList<>(); // from, to, text
    private static final List<String[]> walls = new ArrayList<>(); // owner, message, attachments
    private static int lastId;

    private static class VKError extends Exception {
        final int code;

        VKError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static synchronized void addUser(int id, String firstName, String lastName, String photoUrl) {
        users.put(id, new String[]{firstName, lastName, photoUrl});
    }

    public static synchronized void addFriends(int first, int second) {
        friendsOf(first).add(second);
        friendsOf(second).add(first);
    }

    public static synchronized void installApp(int userId) {
        appUsers.add(userId);
    }

    public static synchronized void addGroup(int groupId) {
        groups.put(groupId, new HashSet<Integer>());
    }

    /**
     * The user's tokens expire on VK's side: API calls with them answer error 5.
     */
    public static synchronized void endSessions(int userId) {
        sessions.values().removeAll(Arrays.asList(userId));
    }

    public static synchronized List<String> appRequestsTo(int userId) {
        List<String> texts = new ArrayList<>();
        for (String[] request : appRequests) {
            if (request[1].equals(String.valueOf(userId))) {
                texts.add(request[2]);
            }
        }
        return texts;
    }

    public static synchronized List<String> wallOf(int ownerId) {
        List<String> messages = new ArrayList<>();
        for (String[] post : walls) {
            if (post[0].equals(String.valueOf(ownerId))) {
                messages.add(post[1] + (post[2] == null ? "" : " " + post[2]));
            }
        }
        return messages;
    }

    public static synchronized void reset() {
        users.clear();
        friends.clear();
        appUsers.clear();
        permissions.clear();
        sessions.clear();
        groups.clear();
        appRequests.clear();
        walls.clear();
    }

    static synchronized VKAccessToken signIn(int userId, Collection<VKScope> scopes) {
        if (!users.containsKey(userId)) {
            throw new IllegalArgumentException("No VK user " + userId);
        }
        int mask = 0;
        for (VKScope scope : scopes) {
            mask |= 1 << PERMISSION_BITS.indexOf(scope.name());
        }
        permissions.put(userId, mask);
        String accessToken = UUID.randomUUID().toString();
        sessions.put(accessToken, userId);
        return new VKAccessToken(userId, accessToken, System.currentTimeMillis(),
                scopes.contains(VKScope.OFFLINE) ? 0 : 86400);
    }

    static synchronized String answer(String accessToken, String method, Map<String, String> params) {
        try {
            Integer me = accessToken == null ? null : sessions.get(accessToken);
            if (me == null) {
                throw new VKError(5, "User authorization failed: invalid access_token");
            }
            return new JSONObject().put("response", respond(me, method, params)).toString();
        } catch (VKError e) {
            return "{\"error\": {\"error_code\": " + e.code + ", \"error_msg\": " + JSONObject.quote(e.getMessage()) + "}}";
        } catch (JSONException e) {
            return "{\"error\": {\"error_code\": 1, \"error_msg\": " + JSONObject.quote(e.getMessage()) + "}}";
        }
    }

    private static Object respond(int me, String method, Map<String, String> params) throws VKError, JSONException {
        switch (method) {
            case "users.get": {
                JSONArray found = new JSONArray();
                // user_ids is required here: without it this throws a NullPointerException out of
                // answer, while VK answers with the current user.
                for (String id : params.get("user_ids").split(",")) {
                    if (users.containsKey(id(id))) {
                        found.put(user(id(id)));
                    }
                }
                if (found.length() == 0) {
                    throw new VKError(113, "Invalid user id");
                }
                return found;
            }
            case "friends.get": {
                JSONArray items = new JSONArray();
                // Always gives full user objects for the caller's own friends, ignoring user_id
                // and fields, whereas VK returns only ids unless fields asks for more.
                for (int friend : friendsOf(me)) {
                    items.put(user(friend));
                }
                return new JSONObject().put("count", items.length()).put("items", items);
            }
            case "account.getAppPermissions": {
                // Without user_id this answers error 113, while VK uses the current user.
                Integer mask = permissions.get(id(params.get("user_id")));
                return mask == null ? 0 : mask;
            }
            case "apps.sendRequest": {
                int to = id(params.get("user_id"));
                if (!users.containsKey(to)) {
                    throw new VKError(113, "Invalid user id");
                }
                if ("1".equals(params.get("friends_only")) && !friendsOf(me).contains(to)) {
                    throw new VKError(15, "Access denied: user is not a friend");
                }
                appRequests.add(new String[]{String.valueOf(me), String.valueOf(to), params.get("text")});
                return ++lastId;
            }
            case "apps.deleteAppRequests": {
                appRequests.removeIf(request -> request[1].equals(String.valueOf(me)));
                return 1;
            }
            case "apps.getFriendsList": {
                // invite - friends without the app, request - friends with it
                boolean withApp = "request".equals(params.get("type"));
                JSONArray items = new JSONArray();
                for (int friend : friendsOf(me)) {
                    if (appUsers.contains(friend) == withApp) {
                        items.put(friend);
                    }
                }
                return new JSONObject().put("count", items.length()).put("items", items);
            }
            case "wall.post": {
                int owner = params.containsKey("owner_id") ? id(params.get("owner_id")) : me;
                // A negative owner_id is never a friend, so community walls answer error 214 here,
                // while VK posts there when the community allows it.
                if (owner != me && !friendsOf(me).contains(owner)) {
                    throw new VKError(214, "Access to adding post denied");
                }
                walls.add(new String[]{String.valueOf(owner), params.get("message"), params.get("attachments")});
                return new JSONObject().put("post_id", ++lastId);
            }
            case "groups.isMember":
                // user_id is ignored: membership is always checked for the caller.
                return members(params).contains(me) ? 1 : 0;
            case "groups.join":
                members(params).add(me);
                return 1;
            case "groups.leave":
                members(params).remove(me);
                return 1;
            default:
                throw new VKError(3, "Unknown method passed");
        }
    }

    private static int id(String value) throws VKError {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            throw new VKError(113, "Invalid user id");
        }
    }

    private static Set<Integer> friendsOf(int userId) {
        Set<Integer> set = friends.get(userId);
        if (set == null) {
            set = new TreeSet<>();
            friends.put(userId, set);
        }
        return set;
    }

    private static Set<Integer> members(Map<String, String> params) throws VKError {
        Set<Integer> members = null;
        try {
            members = groups.get(Integer.parseInt(params.get("group_id")));
        } catch (RuntimeException ignored) {
        }
        if (members == null) {
            throw new VKError(125, "Invalid group id");
        }
        return members;
    }

    private static JSONObject user(int id) throws JSONException {
        String[] user = users.get(id);
        // photo_100 is always included, while VK adds it only when fields asks for it.
        return new JSONObject().put("id", id).put("first_name", user[0]).put("last_name", user[1]).put("photo_100", user[2]);
    }
}
