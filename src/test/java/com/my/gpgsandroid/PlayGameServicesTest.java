/*
 * Robolectric test of the PlayGameServices sign-in flow, driven from a Unity activity. It
 * registers recording callbacks, then runs two sign-in attempts through PGSActivity: one is
 * cancelled and one succeeds. It checks that a further SignIn succeeds without opening any screen,
 * then signs out. The calls list collects every callback in order and is compared at the end with
 * the expected sequence.
 */
package com.my.gpgsandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGService;

@RunWith(RobolectricTestRunner.class)
public class PlayGameServicesTest {
    /**
     * Filled by the callbacks in the order they fire; the final assertion depends on that order.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void signInThroughPGSActivityThenSilentlyAndSignOut() {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = game;
        MRGService.init(game);
        GoogleSignIn.getClient(game, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut(); // one service per process
        PlayGameServices.SetCallbacks(new PlayGameServices.SignInCallback() {
            public void Success(String playerId) { calls.add("in " + playerId); }
            public void Fail() { calls.add("in failed"); }
        }, new PlayGameServices.SignOutCallback() {
            public void Success() { calls.add("out"); }
            public void Fail() { calls.add("out failed"); }
        });

        // The cancelled attempt adds "in failed", and the next attempt signs in player p9, adding
        // "in p9".
        answerPGSActivity(game, null);
        answerPGSActivity(game, "p9");
        PlayGameServices.SignIn(); // signed in now: no screen
        // Idling the main looper runs the posted work, so the callbacks fire before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // No new activity means the silent path was taken; this SignIn adds the second "in p9".
        assertNull(shadowOf(game).getNextStartedActivity());
        PlayGameServices.SignOut();
        shadowOf(Looper.getMainLooper()).idle();

        // Expected order: failure, interactive success, silent success, sign-out.
        assertEquals(List.of("in failed", "in p9", "in p9", "out"), calls);
        // After SignOut no account is left signed in.
        assertNull(GoogleSignIn.getLastSignedInAccount(game));
    }

    /** SignIn with nobody signed in opens PGSActivity; it opens the sign-in screen, where the player signs in or cancels. */
    private static void answerPGSActivity(Activity game, String playerId) {
        PlayGameServices.SignIn();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(PlayGameServices.PGSActivity.class.getName(), started.getComponent().getClassName());
        // PGSActivity is built from the captured intent, and the screen it starts is answered
        // next: RESULT_CANCELED when playerId is null, otherwise RESULT_OK with sign-in data for
        // that id.
        PlayGameServices.PGSActivity pgs = Robolectric.buildActivity(PlayGameServices.PGSActivity.class, started).setup().get();
        Intent screen = shadowOf(pgs).getNextStartedActivity();
        shadowOf(pgs).receiveResult(screen, playerId == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                playerId == null ? null : GoogleSignIn.signInOnScreen(screen, playerId, "Player " + playerId, null));
        // Lets the result reach the callbacks before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
