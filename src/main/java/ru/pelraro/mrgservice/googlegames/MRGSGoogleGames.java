/*
 * Adapts Google Sign-In and Play Games to the MRGS authentication and games interfaces through one
 * singleton made by createInstance. Login first tries a silent sign-in, and if that yields no
 * account or throws, it starts the interactive sign-in intent through ResultReceiverActivity and
 * gets the outcome in LoginResultReceiver. A signed-in account is stored together with auth info
 * holding its ID token or server auth code. The current user is then fetched, by account ID alone
 * when onlySignIn is set and otherwise from the Play Games players client, and wrapped into
 * MRGSCredentials for the caller. The client, account and auth info live in fields shared by every
 * method and are cleared on logout or when the requested scopes change.
 */
package ru.pelraro.mrgservice.googlegames;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.games.MRGSAchievements;
import ru.pelraro.mrgservice.games.MRGSGames;
import ru.pelraro.mrgservice.games.MRGSLeaderBoards;
import ru.pelraro.mrgservice.utils.ResultReceiverActivity;
import ru.pelraro.mrgservice.utils.optional.Consumer;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSGoogleGames implements MRGSAuthentication, MRGSGames {

    /**
     * Scope strings for callers to pass to loginWithScopes; nothing in this class reads them
     * itself.
     */
    public static final String PROFILE = "profile";
    public static final String EMAIL = "email";
    public static final String GAMES = "https://www.googleapis.com/auth/games";

    /**
     * isLoggedIn reports false whenever this package is not installed, before it looks at any
     * stored account.
     */
    public static final String GOOGLE_PLAY_GAMES_PACKAGE = "com.google.android.play.games";

    private final InitParams params;

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
        // no-op
    }

    /**
     * This interface is a wrapper to encapsulate success and error processing, and also convert result types.
     */
    private interface InternalLogin {
        void onSuccess(GoogleSignInAccount account);

        void onError(MRGSError error);
    }

    /**
     * Set only by createInstance with non-null params; stays null until then, so getInstance
     * returns null before initialization.
     */
    private static MRGSGoogleGames self;
    /**
     * Held weakly so this singleton does not keep a finished Activity alive; getLastUsedActivity
     * refills it from MRGService once the referent is gone.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<>(null);
    /**
     * Built lazily by getSignInClient and cached; logout and resetClient empty it so the next use
     * rebuilds the options from the current params and scopes.
     */
    private Optional<GoogleSignInClient> client = Optional.empty();
    private Optional<GoogleSignInAccount> signInAccount = Optional.empty();
    /**
     * Filled only by setSignInAccount, at the same time as signInAccount, and read with get() by
     * the login and user-info paths.
     */
    private Optional<MRGSAuthInfo> authInfo = Optional.empty();
    /**
     * Compared with equals in loginWithScopes; an empty list means getSignInClient requests no
     * extra scopes.
     */
    private List<String> scopes = Collections.emptyList();

    private MRGSGoogleGames(InitParams params) {
        this.params = params;
    }

    public static MRGSGoogleGames getInstance() {
        if (self == null) {
            MRGSLog.error("MRGSGoogleGames not initialized!!!");
        }
        return self;
    }

    @Override
    public void login(final MRGSLoginCallback callback) {
        client = getSignInClient();
        final Activity activity = getLastUsedActivity();
        final InternalLoginInterceptor internalCallback = new InternalLoginInterceptor(callback);
        // This early error reaches the caller on its own thread, while errors from the later steps
        // go through InternalLoginInterceptor and are posted to the UI thread.
        if (!client.isPresent() || activity == null) {
            callback.onError(new MRGSError(53, "MRGSGoogleGames login_fragment error - no client"));
            return;
        }
        // The Activity overload of addOnCompleteListener scopes the listener to that activity, so
        // the result is not delivered after it stops.
        client.get().silentSignIn()
                .addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        try {
                            // getResult throws when the silent sign-in failed, which sends the
                            // catch block to the interactive flow as well.
                            GoogleSignInAccount account = task.getResult();
                            if (account != null) {
                                setSignInAccount(account);
                                MRGSSocial.onLogin("google_games");
                                internalCallback.onSuccess(account);
                            } else {
                                internalLogin(internalCallback);
                            }
                        } catch (Exception e) {
                            MRGSLog.error("signInResult:failed " + e.getMessage());
                            internalLogin(internalCallback);
                        }
                    }
                });
    }

    @Override
    public void loginWithScopes(List<String> scopes, final MRGSLoginCallback callback) {
        // Differing scopes drop the cached client and account so getSignInClient rebuilds the
        // options; for example, a call with [EMAIL] after an empty list resets, and repeating
        // [EMAIL] reuses the client.
        if (!this.scopes.equals(scopes)) {
            resetClient();
            this.scopes = scopes;
        }

        login(callback);
    }


    @Override
    public void logout() {
        // Nothing is signed out or cleared when isLoggedIn is false, which includes the case where
        // Play Games is not installed.
        if (!isLoggedIn()) {
            return;
        }

        final Activity activity = getLastUsedActivity();
        // With no cached client this builds one just to sign out; without an attached activity
        // getSignInClient returns empty and nothing happens.
        getSignInClient().ifPresent(new Consumer<GoogleSignInClient>() {
            @Override
            public void accept(GoogleSignInClient client) {
                client.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // onComplete runs whether signOut succeeded or failed, so cached state is
                        // cleared in both cases; the scopes list is kept.
                        MRGSGoogleGames.this.client = Optional.empty();
                        MRGSGoogleGames.this.authInfo = Optional.empty();
                        MRGSGoogleGames.this.signInAccount = Optional.empty();
                    }
                });
            }
        });
    }

    @Override
    public boolean isLoggedIn() {
        if (!MRGS.isPackageInstalled(GOOGLE_PLAY_GAMES_PACKAGE)) {
            return false;
        }

        final Activity activity = getLastUsedActivity();
        if (activity == null) {
            MRGSLog.vp("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            return false;
        }

        // Reads the account Google Sign-In remembers on the device; when one exists it refreshes
        // signInAccount and authInfo, so this check also restores state after a restart.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            return false;
        } else {
            setSignInAccount(account);
            return true;
        }
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        if (authInfo.isPresent()) {
            return authInfo.get();
        } else if (isLoggedIn()) {
            return authInfo.get();
        } else {
            MRGSLog.error("Google games user not logged in but getAuthInfoCalled");
            return null;
        }
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(MRGSUser user, final MRGSAvatarCallback callback, int width, int height) {
        // A plain MRGSUser, such as the one getCurrentUser builds in onlySignIn mode, cannot load
        // an avatar and gets error 56.
        if (!(user instanceof GoogleGamesUser)) {
            callback.onError(new MRGSError(56, "User is not instance of GoogleGamesUser"));
            return;
        }
        ((GoogleGamesUser) user).loadAvatar(width, height, new GoogleGamesUser.LoadAvatarCallback() {
            @Override
            public void onLoaded(Drawable drawable) {
                callback.onSuccess(drawableToBitmap(drawable));
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Reuses the bitmap behind a BitmapDrawable; otherwise renders the drawable into a new
     * ARGB_8888 bitmap of its intrinsic size, e.g. 96x96 for a 96x96 drawable, or 1x1 when the
     * size is unknown, as with a ColorDrawable reporting -1.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds cover the whole canvas so the drawable is scaled to fill the bitmap rather than
        // drawn at its own bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkGoogleGames;
    }


    @Override
    public MRGSAchievements getAchievements() {
        // Built on each call from the account held at that moment, so a call made before login
        // carries an empty account.
        return new GoogleGamesAchievements(signInAccount);
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return new GoogleGamesLeaderBoards(signInAccount);
    }

    @Override
    public void getCurrentUser(final MRGSAuthentication.UserCallback callback) {

        // isLoggedIn refreshes signInAccount when it succeeds, which is what lets the get() calls
        // below run safely.
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52, "Error getting current user. User is not logged in"));
            return;
        }

        // In sign-in-only mode no Games API is called; the user carries just the Google account
        // ID.
        if (params.onlySignIn) {
            final MRGSUser user = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkGoogleGames);
            user.setId(signInAccount.get().getId());
            callback.onSuccess(user);
        } else {
            Games.getPlayersClient(getLastUsedActivity(), signInAccount.get()).getCurrentPlayer()
                    .addOnCompleteListener(new OnCompleteListener<Player>() {
                        @Override
                        public void onComplete(@NonNull Task<Player> task) {
                            if (task.isSuccessful()) {
                                Player player = task.getResult();
                                if (player != null) {
                                    MRGSLog.vp("Player stats loaded");
                                    GoogleGamesUser user = GoogleGamesUser.fromPlayer(player);
                                    // Sends the user bundle, merged with the auth info, to
                                    // MRGSSocial before handing the user to the callback.
                                    sendUserInfoToMRGS(user);
                                    callback.onSuccess(user);
                                }
                            } else {
                                // 10 is used only when the failure is not an ApiException; the
                                // status only appears in the log, and the caller always gets error
                                // 55.
                                int status = 10;
                                if (task.getException() instanceof ApiException) {
                                    ApiException apiException = (ApiException) task.getException();
                                    status = apiException.getStatusCode();
                                }
                                MRGSLog.error("Failed to fetch Stats Data status: " + status + ": " + task.getException());
                                callback.onError(new MRGSError(55, "Error getting current user"));
                            }
                        }
                    });
        }
    }

    /**
     * Returns the cached activity while it is alive, else caches MRGService's current one weakly;
     * the result can still be null.
     */
    private Activity getLastUsedActivity() {
        Activity activity = lastActivity.get();
        if (activity != null) {
            return activity;
        }
        lastActivity = new WeakReference<>(MRGService.instance().getCurrentActivity());
        return lastActivity.get();
    }

    /**
     * Null params leave any existing instance in place; non-null params replace it, dropping its
     * cached client, account and auth info.
     */
    public static MRGSGoogleGames createInstance(InitParams params) {
        if (params != null) self = new MRGSGoogleGames(params);
        return self;
    }

    /**
     * Converts the string scopes to Scope objects in list order.
     */
    private Scope[] getScopes() {
        Scope[] scopes = new Scope[this.scopes.size()];
        for (int i = 0; i < this.scopes.size(); i++) {
            scopes[i] = new Scope(this.scopes.get(i));
        }
        return scopes;
    }

    /**
     * Options start from DEFAULT_SIGN_IN or DEFAULT_GAMES_SIGN_IN by onlySignIn, always request
     * the account ID, then request an ID token or a server auth code with appId as the server
     * client ID. Returns empty when no activity is attached.
     */
    private Optional<GoogleSignInClient> getSignInClient() {
        if (client.isPresent()) {
            return client;
        }

        final Activity activity = getLastUsedActivity();
        if (activity != null) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(
                    params.onlySignIn ? GoogleSignInOptions.DEFAULT_SIGN_IN : GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            builder.requestId();
            if (params.loginType == InitParams.LoginType.TOKEN) {
                MRGSLog.vp("MRGSGoogleGames getSignInClient for token");
                builder.requestIdToken(params.appId);
            } else {
                MRGSLog.vp("MRGSGoogleGames getSignInClient for serverAuthCode");
                builder.requestServerAuthCode(params.appId);
            }
            // requestScopes takes one required Scope plus varargs, so this size check keeps
            // getScopes()[0] from indexing an empty array.
            if (scopes.size() > 0) {
                // request every configured scope
                builder.requestScopes(getScopes()[0], getScopes());
            }
            client = Optional.of(GoogleSignIn.getClient(activity, builder.build()));
        } else {
            MRGSLog.error("MRGSGoogleGames getSignInClient no activity attached!!!");
        }
        return client;
    }

    /**
     * Starts the interactive sign-in intent; its outcome arrives in LoginResultReceiver, and a
     * missing client or activity is reported as error 53 on the UI thread.
     */
    private void internalLogin(final InternalLoginInterceptor callback) {
        final Optional<GoogleSignInClient> client = getSignInClient();
        final Activity activity = getLastUsedActivity();
        if (client.isPresent() && activity != null) {
            ResultReceiverActivity.startIntentForResult(activity, client.get().getSignInIntent(), new LoginResultReceiver(callback));
        } else {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new MRGSError(53,
                            "MRGSGoogleGames internalLogin no activity attached or client not connected"));
                }
            });

        }
    }

    private final class LoginResultReceiver extends ResultReceiver {
        private final InternalLoginInterceptor callback;

        LoginResultReceiver(InternalLoginInterceptor callback) {
            // A handler on the main looper makes onReceiveResult, and thus the callbacks it fires,
            // run on the main thread.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == Activity.RESULT_OK) {
                // The sign-in result Intent is read from the "ACTIVITY_RESULT" entry of the
                // bundle.
                Intent data = resultData.getParcelable("ACTIVITY_RESULT");
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (task.isComplete()) {
                    try {
                        // getResult(ApiException.class) rethrows a failed sign-in as ApiException,
                        // which is mapped to error 55 with its message.
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        if (account != null) {
                            setSignInAccount(account);
                            callback.onSuccess(account);
                        } else {
                            callback.onError(new MRGSError(54, "MRGSGoogleGames auth returns unknown error"));

                        }
                    } catch (ApiException e) {
                        callback.onError(new MRGSError(55, "MRGSGoogleGames auth api exception; " + e.getMessage()));
                    }
                }
            } else {
                // Any code other than RESULT_OK, including RESULT_CANCELED when the user backs
                // out, maps to error 56.
                callback.onError(new MRGSError(56, "MRGSGoogleGames developer error"));
            }
        }
    }

    /**
     * Last step of login: joins the auth info captured at sign-in with the fetched user into
     * MRGSCredentials for the original login callback.
     */
    private class MRGSUserInfoCallbackInterceptor implements UserCallback {

        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        MRGSUserInfoCallbackInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(MRGSUser user) {
            final MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkGoogleGames);
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.userId());
            credentials.setUser(user);
            // Reports the user to MRGSSocial here too, which also covers the onlySignIn path where
            // getCurrentUser does not report it.
            sendUserInfoToMRGS(user);

            // Both outcomes are posted to the UI thread, whichever thread the user fetch finished
            // on.
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(credentials);
                }
            });
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }

    }

    /**
     * Turns a signed-in account into a user fetch and funnels errors to the UI thread.
     */
    private class InternalLoginInterceptor implements InternalLogin {

        private final MRGSLoginCallback callback;

        InternalLoginInterceptor(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(GoogleSignInAccount account) {
            // Storing the account here ensures authInfo is present for the get() on the next call,
            // whichever path produced the account.
            MRGSGoogleGames.this.setSignInAccount(account);
            MRGSGoogleGames.getInstance().getCurrentUser(
                    new MRGSUserInfoCallbackInterceptor(callback, MRGSGoogleGames.this.authInfo.get()));
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Only the client and account are dropped; authInfo and the cached activity stay until the
     * next sign-in or logout replaces them.
     */
    private void resetClient() {
        client = Optional.empty();
        signInAccount = Optional.empty();
    }

    /**
     * With loginType TOKEN the auth info holds the ID token, otherwise the server auth code; the
     * remaining fields are fixed at "" and 0L. For example, metadata RequestToken "false" stores
     * the server auth code.
     */
    private void setSignInAccount(GoogleSignInAccount account) {
        signInAccount = Optional.of(account);
        this.authInfo = Optional.of(new MRGSAuthInfo(this.getNetwork(),
                params.loginType == InitParams.LoginType.TOKEN ? account.getIdToken() : account.getServerAuthCode(),
                "", 0L));
    }

    /**
     * Needs authInfo to be set; in the paths shown it is only called after setSignInAccount.
     */
    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle userInfo = user.toBundle("google_games");
        userInfo.putAll(authInfo.get().toBundle());
        MRGSSocial.setUserInfo(userInfo);
    }

    public static String getSdkName() {
        return "GoogleGames";
    }

    /**
     * Settings read from a metadata Bundle; onlySignIn is not set by the constructor and stays
     * false unless assigned afterwards.
     */
    public static class InitParams {
        enum LoginType {
            TOKEN,
            SERVER_AUTH_CODE
        }

        public InitParams(Bundle metadata) {
            appId = metadata.getString("clientId", "");
            // parseBoolean accepts "true" in any case; a missing key defaults to TOKEN, and any
            // other string such as "yes" selects SERVER_AUTH_CODE.
            loginType = Boolean.parseBoolean(metadata.getString("RequestToken", "true"))
                    ? LoginType.TOKEN : LoginType.SERVER_AUTH_CODE;
            // True only for the string "true" in any case; a missing key leaves it false. Nothing
            // in this class reads it.
            enabled = Boolean.parseBoolean(metadata.getString("enable", "false"));
        }

        public boolean onlySignIn;

        public LoginType loginType;

        public String appId;

        public boolean enabled;
    }
}
