// Stand-in for Google Sign-In's GoogleSignInClient: silent sign-in of the player already signed in, the sign-in
// screen's intent, sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount last = GoogleSignIn.signedIn;
        if (last == null || !last.getGrantedScopes().containsAll(options.scopes)) {
            return Task.forException(new ApiException(4, "Sign in required"));
        }
        GoogleSignIn.signedIn = GoogleSignInAccount.issue(last.getId(), last.getDisplayName(), last.getPhotoUrl(), options);
        return Task.forResult(GoogleSignIn.signedIn);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return Task.forResult(null);
    }

    public Intent getSignInIntent() {
        return options.toSignInIntent();
    }
}
