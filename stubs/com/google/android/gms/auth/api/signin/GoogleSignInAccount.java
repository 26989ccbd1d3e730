// Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in player's id, name, photo, granted scopes, and
// the ID token / server auth code issued for what the sign-in asked.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.util.ArrayList;
import java.util.UUID;

public class GoogleSignInAccount {
    static final String EXTRA = "googleSignInAccount";

    private final Bundle data;

    GoogleSignInAccount(Bundle data) {
        this.data = data;
    }

    /** Issues an account of the player for the given options. */
    static GoogleSignInAccount issue(String id, String displayName, Uri photoUrl, GoogleSignInOptions options) {
        Bundle data = new Bundle();
        data.putString("id", id);
        data.putString("displayName", displayName);
        data.putParcelable("photoUrl", photoUrl);
        data.putStringArrayList("scopes", options.scopes);
        if (options.idTokenClientId != null) {
            String claims = "{\"aud\":\"" + options.idTokenClientId + "\",\"sub\":\"" + id
                    + "\",\"jti\":\"" + UUID.randomUUID() + "\"}";
            // Only base64url-encoded claims, with no header or signature, unlike the signed JWT
            // Google issues, so ID token verification rejects it.
            data.putString("idToken", Base64.encodeToString(claims.getBytes(),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        }
        if (options.serverClientId != null) {
            data.putString("serverAuthCode", "4/" + UUID.randomUUID());
        }
        return new GoogleSignInAccount(data);
    }

    Bundle toBundle() {
        return data;
    }

    ArrayList<String> getGrantedScopes() {
        return data.getStringArrayList("scopes");
    }

    public String getId() {
        return data.getString("id");
    }

    public String getDisplayName() {
        return data.getString("displayName");
    }

    public Uri getPhotoUrl() {
        return data.getParcelable("photoUrl");
    }

    public String getIdToken() {
        return data.getString("idToken");
    }

    public String getServerAuthCode() {
        return data.getString("serverAuthCode");
    }
}
