/*
 * Tests MRGSGoogleGames login, user data, achievements and leaderboards against GoogleSignIn,
 * AchievementsClient and LeaderboardsClient. Players, achievements and boards are set up through
 * the static define and signInOnScreen calls of those classes. Before each test, an activity inits
 * MRGService, a local MRGSServer takes the API port, the Play Games package is installed and any
 * signed-in account is signed out. Calls and Scores record what the callbacks deliver, and await
 * idles the main looper until a recorded value appears. The tests expect code 53 after logout; 55
 * for an unknown board, a page with no earlier query or steps on a non-incremental achievement;
 * and 56 for a cancelled sign-in or another network's user.
 */
package ru.pelraro.mrgservice.googlegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mrgsserver.MRGSServer;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.games.MRGSAchievements;
import ru.pelraro.mrgservice.games.MRGSAchievements.MRGSAchievement;
import ru.pelraro.mrgservice.games.MRGSLeaderBoards;
import ru.pelraro.mrgservice.games.MRGSScore;
import ru.pelraro.mrgservice.utils.ResultReceiverActivity;

@RunWith(RobolectricTestRunner.class)
public class MRGSGoogleGamesTest {
    private Activity game;
    private MRGSServer server;

    /** Records what the callbacks got: the last result, successes and error codes. */
    static class Calls implements MRGSLoginCallback, MRGSAuthentication.UserCallback, MRGSAvatarCallback,
            MRGSAchievements.MRGSAchievementListCallback, MRGSAchievements.MRGSAchievementCallback,
            MRGSAchievements.MRGSShowAchievementsCallback, MRGSLeaderBoards.MRGSSubmitScoreCallback,
            MRGSLeaderBoards.MRGSGetScoreCallback, MRGSLeaderBoards.MRGSShowLeaderboardCallback {
        /**
         * Holds the last value passed to any typed onSuccess, so a test waits for it to become
         * non-null; the overloads without a value only increase successes.
         */
        Object result;
        int successes;
        final List<Integer> errors = new ArrayList<>();

        public void onSuccess(MRGSCredentials credentials) { result = credentials; }
        public void onSuccess(MRGSUser user) { result = user; }
        public void onSuccess(Bitmap avatar) { result = avatar; }
        public void onSuccess(List<MRGSAchievement> achievements) { result = achievements; }
        public void onSuccess(MRGSScore score) { result = score; }
        public void onSuccess() { successes++; }
        public void onSuccess(String id) { successes++; }
        public void onSuccess(String id, long score) { successes++; }
        public void onError(MRGSError error) { errors.add(error.getErrorCode()); }
        public void onError(String id, MRGSError error) { errors.add(error.getErrorCode()); }
    }

    /** Score lists as "player:value:rank", the errors as codes. */
    static class Scores implements MRGSLeaderBoards.MRGSGetScoreListCallback {
        /**
         * Stays null until onSuccess, which await polls; an empty list gives an empty string.
         */
        String got;
        final List<Integer> errors = new ArrayList<>();

        public void onSuccess(List<MRGSScore> scores) {
            List<String> lines = new ArrayList<>();
            for (MRGSScore s : scores) lines.add(s.userId() + ":" + s.value() + ":" + s.rank());
            got = String.join(",", lines);
        }

        public void onError(String leaderboardId, MRGSError error) { errors.add(error.getErrorCode()); }
    }

    @Before
    public void start() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.init(game);
        // The port is that of the API host, which is only known once init has run.
        server = new MRGSServer(Uri.parse(MRGService.getMRGSHost().getAPI()).getPort());
        // The package MRGSGoogleGames names for Play Games is installed, so lookups of it succeed.
        PackageInfo playGames = new PackageInfo();
        playGames.packageName = MRGSGoogleGames.GOOGLE_PLAY_GAMES_PACKAGE;
        shadowOf(game.getPackageManager()).installPackage(playGames);
        GoogleSignIn.getClient(game, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut(); // one service per process
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The same 10 s limit: 500 rounds of main-looper idling with a 20 ms sleep, then a final
     * check.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * RequestToken picks the token login returns: "true" gives the ID token, and "false" gives a
     * server auth code beginning with 4/, as the login test checks.
     */
    private static MRGSGoogleGames create(String requestToken) {
        Bundle metadata = new Bundle();
        metadata.putString("clientId", "client-7");
        metadata.putString("RequestToken", requestToken);
        return MRGSGoogleGames.createInstance(new MRGSGoogleGames.InitParams(metadata));
    }

    /** The screen login opened (ResultReceiverActivity and the sign-in intent it started); the player answers. */
    private void answerSignInScreen(String playerId, Uri photo) {
        // Login first starts ResultReceiverActivity; that activity, once created, starts the
        // sign-in intent, so the screen's result is delivered to it.
        Intent proxy = shadowOf(game).getNextStartedActivity();
        assertEquals(ResultReceiverActivity.class.getName(), proxy.getComponent().getClassName());
        ResultReceiverActivity receiver = Robolectric.buildActivity(ResultReceiverActivity.class, proxy).setup().get();
        Intent screen = shadowOf(receiver).getNextStartedActivity();
        // A null player means the player cancelled: RESULT_CANCELED with no data.
        if (playerId == null) {
            shadowOf(receiver).receiveResult(screen, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(receiver).receiveResult(screen, Activity.RESULT_OK,
                    GoogleSignIn.signInOnScreen(screen, playerId, "Player " + playerId, photo));
        }
        // The receiver must finish after passing the result on, whatever the answer.
        assertTrue(receiver.isFinishing());
    }

    /** The player signs in on the sign-in screen outside the game (another device of the same service). */
    private void signInElsewhere(String playerId) {
        // Signs in through a fresh client's intent without involving the game, so MRGSGoogleGames
        // finds an existing sign-in.
        GoogleSignIn.signInOnScreen(GoogleSignIn.getClient(game, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .getSignInIntent(), playerId, "Player " + playerId, null);
    }

    @Test
    public void loginOpensTheSignInScreenThenSignsInSilentlyAndLogsOut() throws Exception {
        MRGSGoogleGames games = create("true");
        assertFalse(games.isLoggedIn());
        Calls login = new Calls();
        games.login(login);
        // Idling runs pending main-looper work so that the activity login starts is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        answerSignInScreen("p1", null);
        // The credentials carry the player id and, with RequestToken "true", the account's ID
        // token.
        await(() -> login.result != null);

        MRGSCredentials credentials = (MRGSCredentials) login.result;
        String idToken = GoogleSignIn.getLastSignedInAccount(game).getIdToken();
        assertEquals("p1", credentials.getUserId());
        assertEquals(idToken, credentials.getAuthInfo().toBundle().getString("token"));
        assertTrue(games.isLoggedIn());
        assertEquals(idToken, games.getAuthInfo().toBundle().getString("token"));
        // After login, the user id and token are sent to the server as a SetUserInfo POST, which
        // may arrive later, hence the await.
        await(() -> server.received().stream().anyMatch(r -> "SetUserInfo".equals(r.get.get("action"))
                && "p1".equals(r.post.get("userId")) && idToken.equals(r.post.get("token"))));

        // signed in already: the silent sign-in answers, here with a server auth code
        MRGSGoogleGames byCode = create("false");
        Calls silent = new Calls();
        byCode.login(silent);
        await(() -> silent.result != null);
        assertTrue(((MRGSCredentials) silent.result).getAuthInfo().toBundle().getString("token").startsWith("4/"));
        // The silent sign-in starts no screen.
        assertNull(shadowOf(game).getNextStartedActivity());

        // After logout, both isLoggedIn and getAuthInfo show no session.
        byCode.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(byCode.isLoggedIn());
        assertNull(byCode.getAuthInfo());

        Calls cancelled = new Calls();
        byCode.login(cancelled);
        shadowOf(Looper.getMainLooper()).idle();
        answerSignInScreen(null, null);
        await(() -> !cancelled.errors.isEmpty());
        // A cancelled screen gives error 56 and leaves the player logged out.
        assertEquals(56, (int) cancelled.errors.get(0));
        assertFalse(byCode.isLoggedIn());
    }

    @Test
    public void currentUserAndAvatar() throws Exception {
        // An 8x6 PNG saved in the app's files serves as the player's photo URI.
        Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        File file = new File(game.getFilesDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MRGSGoogleGames games = create("true");
        games.login(new Calls());
        shadowOf(Looper.getMainLooper()).idle();
        answerSignInScreen("p1", Uri.fromFile(file));
        Calls user = new Calls();
        games.getCurrentUser(user);
        // getCurrentUser reports the player who signed in on the screen.
        await(() -> user.result != null);
        assertEquals("p1", ((MRGSUser) user.result).userId());

        Calls avatar = new Calls();
        games.getUserAvatar((MRGSUser) user.result, avatar);
        await(() -> avatar.result != null);
        // Without a size, the avatar comes back at the photo's own width of 8.
        assertEquals(8, ((Bitmap) avatar.result).getWidth());
        Calls scaled = new Calls();
        // Asking for 4x3 scales the 8x6 image; the height of 3 is checked.
        games.getUserAvatar((MRGSUser) user.result, scaled, 4, 3);
        await(() -> scaled.result != null);
        assertEquals(3, ((Bitmap) scaled.result).getHeight());

        Calls other = new Calls();
        // A user of another network gets error 56 straight away, with no await.
        games.getUserAvatar(new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte), other);
        assertEquals(56, (int) other.errors.get(0));
    }

    @Test
    public void achievementsFollowUnlockRevealIncrementAndSetSteps() throws Exception {
        // Achievement arguments are id, name, description, type, state, current steps and total
        // steps, matching the list text "ten:1:2/10" below.
        AchievementsClient.define(new Achievement("win", "Win", "Win a match", 0, GoogleGamesAchievement.STATE_REVEALED, 0, 0));
        AchievementsClient.define(new Achievement("secret", "Secret", "Find it", 0, GoogleGamesAchievement.STATE_HIDDEN, 0, 0));
        AchievementsClient.define(new Achievement("ten", "Ten", "Win ten", Achievement.TYPE_INCREMENTAL,
                GoogleGamesAchievement.STATE_REVEALED, 2, 10));
        MRGSGoogleGames games = create("true");
        signInElsewhere("p1");
        assertTrue(games.isLoggedIn());
        MRGSAchievements achievements = games.getAchievements();
        // In the list text, state 0 is unlocked, 1 revealed and 2 hidden.
        assertEquals("win:1:0/0 secret:2:0/0 ten:1:2/10", list(achievements));

        Calls changes = new Calls();
        achievements.unlock("win", changes);
        achievements.reveal("secret", changes);
        // Incrementing by 3 takes ten from 2 to 5 of 10 steps.
        achievements.increment("ten", 3, changes);
        await(() -> changes.successes == 3);
        assertEquals("win:0:0/0 secret:1:0/0 ten:1:5/10", list(achievements));
        achievements.setSteps("ten", 7, changes); // set, not yet unlocked: a success too
        // Setting 10 of 10 steps unlocks ten (state 0); setSteps on win, which is not incremental,
        // fails with 55, giving five successes and one error in all.
        achievements.setSteps("ten", 10, changes);
        achievements.setSteps("win", 1, changes);
        await(() -> changes.successes == 5 && changes.errors.size() == 1);
        assertEquals("win:0:0/0 secret:1:0/0 ten:0:10/10", list(achievements));
        assertEquals(55, (int) changes.errors.get(0));
        // showAll starts the games achievements screen, seen here by its intent action.
        achievements.showAll(changes);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(game).getNextStartedActivity().getAction());

        games.logout();
        shadowOf(Looper.getMainLooper()).idle();
        // After logout, each achievement call fails with 53 before any await, so there are six
        // errors in call order.
        MRGSAchievements loggedOut = games.getAchievements();
        Calls denied = new Calls();
        loggedOut.getList(false, denied);
        loggedOut.showAll(denied);
        loggedOut.unlock("win", denied);
        loggedOut.reveal("secret", denied);
        loggedOut.increment("ten", 1, denied);
        loggedOut.setSteps("ten", 1, denied);
        assertEquals(List.of(53, 53, 53, 53, 53, 53), denied.errors);
    }

    /**
     * Writes each achievement as id:state:current/total, separated by spaces, after waiting for
     * the list.
     */
    private static String list(MRGSAchievements achievements) throws Exception {
        Calls calls = new Calls();
        achievements.getList(true, calls);
        await(() -> calls.result != null);
        List<String> lines = new ArrayList<>();
        for (Object o : (List<?>) calls.result) {
            MRGSAchievement a = (MRGSAchievement) o;
            lines.add(a.achievementId() + ":" + a.state() + ":" + a.currentSteps() + "/" + a.totalSteps());
        }
        return String.join(" ", lines);
    }

    @Test
    public void leaderboardScoresComeInRankOrderAndPage() throws Exception {
        LeaderboardsClient.define("weekly");
        MRGSGoogleGames games = create("true");
        Calls submits = new Calls();
        // Each player signs in elsewhere in turn and submits under that account; p1 comes last, so
        // p1 stays signed in for the calls that follow.
        String[][] others = {{"p2", "300"}, {"p3", "100"}, {"p4", "50"}, {"p1", "200"}};
        for (String[] other : others) {
            signInElsewhere(other[0]);
            assertTrue(games.isLoggedIn());
            games.getLeaderBoards().submitScore("weekly", Long.parseLong(other[1]), submits);
        }
        MRGSLeaderBoards boards = games.getLeaderBoards();
        boards.submitScore("weekly", 150, submits); // p1's best stays 200
        // No await comes before this count, so submits report success synchronously; the lower 150
        // still counts, making five.
        assertEquals(5, submits.successes);

        Calls mine = new Calls();
        // p1's 200 ranks second, behind p2's 300.
        boards.getCurrentPlayerScore("weekly", 2, 0, mine);
        await(() -> mine.result != null);
        assertEquals(200, ((MRGSScore) mine.result).value());
        assertEquals(2, ((MRGSScore) mine.result).rank());

        // The scores rank 300, 200, 100, 50; the top page of 2 covers ranks 1 and 2.
        assertEquals("p2:300:1,p1:200:2", scores(s -> boards.getTopScores("weekly", 2, 0, 2, true, s)));
        // After that query, direction 0 gives the next page (ranks 3 and 4) and direction 1 then
        // gives the previous page (ranks 1 and 2).
        assertEquals("p3:100:3,p4:50:4", scores(s -> boards.getMoreScores("weekly", 2, 0, s)));
        assertEquals("p2:300:1,p1:200:2", scores(s -> boards.getMoreScores("weekly", 2, 1, s)));
        // A player-centred page of 3 around p1 at rank 2 covers ranks 1 to 3.
        assertEquals("p2:300:1,p1:200:2,p3:100:3",
                scores(s -> boards.getPlayerCenteredScores("weekly", 2, 0, 3, true, s)));

        Scores unknown = new Scores();
        // Board "daily" was never defined, so the call fails with 55.
        boards.getTopScores("daily", 2, 0, 2, true, unknown);
        games.getLeaderBoards().getMoreScores("weekly", 2, 0, unknown); // no earlier page here
        await(() -> unknown.errors.size() == 2);
        assertEquals(List.of(55, 55), unknown.errors);

        Calls shown = new Calls();
        boards.show("weekly", shown);
        // show reports through the plain onSuccess, so it is counted in successes.
        await(() -> shown.successes == 1);
        games.logout();
        shadowOf(Looper.getMainLooper()).idle();
        // showAll after logout fails with 53 at once.
        games.getLeaderBoards().showAll(shown);
        assertEquals(List.of(53), shown.errors);
    }

    /**
     * Runs one score query and waits for its joined "player:value:rank" text.
     */
    private static String scores(java.util.function.Consumer<Scores> call) throws Exception {
        Scores scores = new Scores();
        call.accept(scores);
        await(() -> scores.got != null);
        return scores.got;
    }
}
