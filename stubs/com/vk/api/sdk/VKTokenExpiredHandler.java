// Stand-in for the VK Android SDK's VKTokenExpiredHandler: told when VK rejects the access token.
package com.vk.api.sdk;

public interface VKTokenExpiredHandler {
    void onTokenExpired();
}
