// Stand-in for Play Games' Games entry point: the clients of the signed-in account.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;

public final class Games {
    private Games() {
    }

    /**
     * The activity is ignored here; the real clients are bound to it.
     */
    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(account);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(account);
    }

    /** The games service answers only the account of the player signed in now. */
    static ApiException checkSignedIn(GoogleSignInAccount account) {
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(null);
        if (signedIn == null || !signedIn.getId().equals(account.getId())) {
            return new ApiException(4, "Sign in required");
        }
        return null;
    }

    static Player playerOf(GoogleSignInAccount account) {
        return new Player(account.getId(), account.getDisplayName(), account.getPhotoUrl());
    }
}
