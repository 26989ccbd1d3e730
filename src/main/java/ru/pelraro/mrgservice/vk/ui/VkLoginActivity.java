/*
 * Bridges a caller's MRGSLoginCallback to VK SDK login. The static launcher stores the callback
 * and starts this activity with the requested scope names. onCreate maps those names to VK scopes
 * and calls VK.login. onActivityResult routes the result through VK.onActivityResult, saves the
 * token, builds VKontakte credentials, answers the stored callback at most once and finishes.
 */
package ru.pelraro.mrgservice.vk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.vk.MRGSVK;
import ru.pelraro.mrgservice.vk.data.MRGSVkScope;
import ru.pelraro.mrgservice.vk.data.Utility;

/**
 * Экран входа через VK SDK: запрашивает scopes, сохраняет токен и отвечает в callback
 */
public class VkLoginActivity extends Activity {
    private static final String EXTRA_SCOPES = "scopes";

    /**
     * Holds one pending callback between launch and result; a second launch before the result
     * replaces it, and the first caller is never answered.
     */
    private static MRGSLoginCallback loginCallback;

    public static void launchActivityWithScopeForResult(Activity activity, List<String> scopes, MRGSLoginCallback callback) {
        loginCallback = callback;
        Intent intent = new Intent(activity, VkLoginActivity.class);
        // Copied into an ArrayList because the extra must be one, whatever list type the caller
        // passed.
        intent.putStringArrayListExtra(EXTRA_SCOPES, new ArrayList<>(scopes));
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Login starts only on first creation; a recreated activity waits for the result instead
        // of opening a second login.
        if (savedInstanceState == null) {
            List<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
            List<VKScope> vkScopes = new ArrayList<>();
            // Names are mapped through the enum, so unknown names are dropped, order follows the
            // enum, and a missing extra asks for no scopes.
            for (MRGSVkScope scope : MRGSVkScope.values()) {
                if (scopes != null && scopes.contains(scope.scopeName)) {
                    vkScopes.add(scope.vkScope);
                }
            }
            VK.login(this, vkScopes);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handled is false when the result is not a VK login result, and then it goes to the
        // default handling.
        boolean handled = VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
            @Override
            public void onLogin(VKAccessToken token) {
                // The token is stored before the caller hears of success.
                MRGSVK.saveAccessToken(token);
                MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte);
                credentials.setAuthInfo(Utility.toAuthInfo(token));
                // takeCallback clears the static field, so each launch's callback is answered at
                // most once and is not kept afterwards.
                MRGSLoginCallback callback = takeCallback();
                if (callback != null) {
                    callback.onSuccess(credentials);
                }
            }

            @Override
            public void onLoginFailed(int errorCode) {
                MRGSLoginCallback callback = takeCallback();
                if (callback != null) {
                    callback.onError(new MRGSError(55, "VK login failed, code " + errorCode));
                }
            }
        });
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Finishes after any result, handled or not; a result the VK SDK does not claim closes the
        // screen without answering the callback.
        finish();
    }

    /**
     * Read-and-clear of the static callback, shared by the success and failure paths.
     */
    private static MRGSLoginCallback takeCallback() {
        MRGSLoginCallback callback = loginCallback;
        loginCallback = null;
        return callback;
    }
}
