// Stand-in for Google Sign-In's GoogleSignInOptions: what a sign-in asks for (scopes, ID token, server auth code).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new Builder().requestScopes(new Scope("profile")).build();
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new Builder().requestScopes(new Scope("https://www.googleapis.com/auth/games_lite")).build();

    final ArrayList<String> scopes;
    final String idTokenClientId;
    final String serverClientId;

    private GoogleSignInOptions(ArrayList<String> scopes, String idTokenClientId, String serverClientId) {
        this.scopes = scopes;
        this.idTokenClientId = idTokenClientId;
        this.serverClientId = serverClientId;
    }

    public Scope[] getScopeArray() {
        Scope[] array = new Scope[scopes.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = new Scope(scopes.get(i));
        }
        return array;
    }

    /** The options travel to the sign-in screen in its intent. */
    Intent toSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).putStringArrayListExtra("scopes", scopes)
                .putExtra("idTokenClientId", idTokenClientId).putExtra("serverClientId", serverClientId);
    }

    static GoogleSignInOptions fromSignInIntent(Intent intent) {
        return new GoogleSignInOptions(intent.getStringArrayListExtra("scopes"),
                intent.getStringExtra("idTokenClientId"), intent.getStringExtra("serverClientId"));
    }

    public static final class Builder {
        private final LinkedHashSet<String> scopes = new LinkedHashSet<>();
        private String idTokenClientId;
        private String serverClientId;

        /**
         * This is private here, so callers must start from DEFAULT_SIGN_IN or another options
         * object; the library's no-argument Builder is public.
         */
        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            idTokenClientId = options.idTokenClientId;
            serverClientId = options.serverClientId;
        }

        /** The account's id is always part of the account here. */
        public Builder requestId() {
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope.toString());
            for (Scope s : scopes) {
                this.scopes.add(s.toString());
            }
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(scopes), idTokenClientId, serverClientId);
        }
    }
}
