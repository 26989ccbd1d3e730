// Stand-in for Google Sign-In's GoogleSignInApi: reads the result the sign-in screen sent back (null when it sent
// back nothing, as when the player cancelled).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getBundleExtra(GoogleSignInAccount.EXTRA) == null) {
            return null;
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getBundleExtra(GoogleSignInAccount.EXTRA)));
    }
}
