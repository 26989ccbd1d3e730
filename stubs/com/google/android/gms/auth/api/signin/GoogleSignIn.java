// Stand-in for Google Sign-In (GoogleSignIn): nobody is signed in until a player signs in on the sign-in screen
// (signInOnScreen, the test's own call); the signed-in account is kept until sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) {
            return false;
        }
        for (Scope scope : scopes) {
            if (!account.getGrantedScopes().contains(scope.toString())) {
                return false;
            }
        }
        return true;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInResult result = new GoogleSignInApi().getSignInResultFromIntent(data);
        // A missing or failed result always fails with 12501 here, while the library takes the
        // status from the result itself.
        if (result == null || !result.isSuccess()) {
            return Task.forException(new ApiException(12501, "Sign in cancelled"));
        }
        return Task.forResult(result.getSignInAccount());
    }

    /**
     * The player signs in on the sign-in screen opened with {@code signInIntent}: the account asked for is issued
     * and kept as signed in; returns the data the screen sends back with RESULT_OK.
     */
    public static Intent signInOnScreen(Intent signInIntent, String playerId, String displayName, Uri photoUrl) {
        if (!ACTION_SIGN_IN.equals(signInIntent.getAction())) {
            throw new IllegalArgumentException("not a sign-in screen intent: " + signInIntent);
        }
        signedIn = GoogleSignInAccount.issue(playerId, displayName, photoUrl,
                GoogleSignInOptions.fromSignInIntent(signInIntent));
        return new Intent().putExtra(GoogleSignInAccount.EXTRA, signedIn.toBundle());
    }
}
