// Stand-in for the VK Android SDK's VK entry point: the login screen, API calls answered by VKSocialGraph
// (VK's servers, in memory) on the main thread, and the token-expired handlers.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VK {
    private static final int RC_VK_AUTH = 282;
    private static final List<VKTokenExpiredHandler> tokenExpiredHandlers = new CopyOnWriteArrayList<>();
    private static VKAccessToken token;
    // scopes asked on the open login screen; null while no login screen is open
    private static List<VKScope> loginScreenScopes;
    private static boolean offline;

    public static void addTokenExpiredHandler(VKTokenExpiredHandler handler) {
        tokenExpiredHandlers.add(handler);
    }

    /**
     * Opens the login screen; its answer comes back to the activity's onActivityResult.
     */
    public static void login(Activity activity, Collection<VKScope> scopes) {
        loginScreenScopes = new ArrayList<>(scopes);
        activity.startActivityForResult(new Intent("com.vk.api.sdk.action.LOGIN"), RC_VK_AUTH);
    }

    /**
     * The user signs in on the open login screen and grants the asked scopes (a test's own call).
     *
     * @return the result data the login screen finishes with
     */
    public static Intent signInOnLoginScreen(int userId) {
        if (loginScreenScopes == null) {
            throw new IllegalStateException("VK login screen is not open");
        }
        VKAccessToken issued = VKSocialGraph.signIn(userId, loginScreenScopes);
        loginScreenScopes = null;
        return new Intent()
                .putExtra("user_id", issued.getUserId())
                .putExtra("access_token", issued.getAccessToken())
                .putExtra("created", issued.getCreated())
                .putExtra("expires_in", issued.getExpiresIn());
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != RC_VK_AUTH) {
            return false;
        }
        loginScreenScopes = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
            token = new VKAccessToken(data.getIntExtra("user_id", 0), data.getStringExtra("access_token"),
                    data.getLongExtra("created", 0), data.getIntExtra("expires_in", 0));
            callback.onLogin(token);
        } else {
            callback.onLoginFailed(VKAuthCallback.AUTH_CANCELED);
        }
        return true;
    }

    public static void logout() {
        token = null;
    }

    /** The device loses or regains the network (a test's own call): API calls then fail with an IOException. */
    public static void setOffline(boolean value) {
        offline = value;
    }

    /**
     * The answer is computed on the caller's thread before posting, while the VK SDK runs requests
     * off the main thread.
     */
    public static <T> void execute(final VKRequest<T> request, final VKApiCallback<T> callback) {
        final boolean tokenSent = token != null;
        final String answer = offline ? null : VKSocialGraph.answer(tokenSent ? token.getAccessToken() : null,
                request.getMethod(), request.getParams());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    if (answer == null) {
                        throw new IOException("Network is unreachable");
                    }
                    JSONObject json = new JSONObject(answer);
                    JSONObject error = json.optJSONObject("error");
                    if (error != null) {
                        // VK rejected the token it was given
                        if (error.optInt("error_code") == 5 && tokenSent) {
                            for (VKTokenExpiredHandler handler : tokenExpiredHandlers) {
                                handler.onTokenExpired();
                            }
                        }
                        // Fails with a plain Exception holding the code in its message; the VK SDK
                        // passes a VKApiExecutionException instead.
                        throw new Exception("VK error " + error.optInt("error_code") + ": " + error.optString("error_msg"));
                    }
                    result = request.parse(json);
                } catch (Exception e) {
                    callback.fail(e);
                    return;
                }
                callback.success(result);
            }
        });
    }
}
