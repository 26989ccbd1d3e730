// Stand-in for Play Games' PlayersClient: the current player is the signed-in account's player.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        ApiException notSignedIn = Games.checkSignedIn(account);
        return notSignedIn != null ? Task.forException(notSignedIn) : Task.forResult(Games.playerOf(account));
    }
}
