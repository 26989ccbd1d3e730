// Stand-in for the VK Android SDK's VKAccessToken: the signed-in user's id and access token with its lifetime.
package com.vk.api.sdk.auth;

public class VKAccessToken {
    private final int userId;
    private final String accessToken;
    private final long created;
    private final int expiresIn;

    /**
     * @param created   time of issue, ms
     * @param expiresIn lifetime in seconds, 0 - never expires
     */
    public VKAccessToken(int userId, String accessToken, long created, int expiresIn) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.created = created;
        this.expiresIn = expiresIn;
    }

    public int getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getCreated() {
        return created;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public boolean isValid() {
        return expiresIn == 0 || created + expiresIn * 1000L > System.currentTimeMillis();
    }
}
