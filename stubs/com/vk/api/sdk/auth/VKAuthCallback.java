// Stand-in for the VK Android SDK's VKAuthCallback: the answer of the login screen, through VK.onActivityResult.
package com.vk.api.sdk.auth;

public interface VKAuthCallback {
    int AUTH_CANCELED = 1;

    void onLogin(VKAccessToken token);

    void onLoginFailed(int errorCode);
}
