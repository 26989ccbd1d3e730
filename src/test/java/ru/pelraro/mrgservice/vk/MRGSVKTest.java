/*
 * Checks MRGSVK against a VK social graph that start() seeds before each test: users 1 to 4, user
 * 1 friends with 2 and 3, the app installed only for user 2, and group 77. A test signs in through
 * login(), which walks the real screen chain: loginWithScopes starts VkLoginActivity from the game
 * activity, that screen starts the VK screen for a result, and the test sends back the result of
 * VK.signInOnLoginScreen. Every answer lands in a Got or one of its subclasses, and await idles
 * the main looper until a value or an error arrives. Calling MRGSVK.createInstance again stands
 * for a game restart; the new instance must find the kept token.
 */
package ru.pelraro.mrgservice.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKSocialGraph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.vk.ui.VkLoginActivity;

@RunWith(RobolectricTestRunner.class)
public class MRGSVKTest {
    /**
     * The activity MRGService is initialised with; the login flow starts its screen from here, so
     * getNextStartedActivity is read on it.
     */
    private Activity game;
    /**
     * Reassigned by the restart steps, so later calls go to the newest instance.
     */
    private MRGSVK vk;

    /** Records what a callback got. */
    static class Got implements MRGSLoginCallback, MRGSAuthentication.UserCallback, MRGSAvatarCallback,
            MRGSSocial.GameRequestDeleteCallback, MRGSVK.MRGSPostOnWallCallback, MRGSVK.MRGSGroupCallback,
            MRGSAuthentication.ExternalLogoutCallback {
        /**
         * Both stay null until a callback fires, and await stops on the first non-null one;
         * volatile makes writes from another thread visible to the polling loop.
         */
        volatile Object value;
        volatile MRGSError error;

        public void onSuccess(MRGSCredentials v) { value = v; }
        public void onSuccess(MRGSUser v) { value = v; }
        public void onSuccess(Bitmap v) { value = v; }
        /**
         * Stores true so that a success with no payload still ends await.
         */
        public void onSuccess() { value = true; }
        public void onSuccess(int v) { value = v; }
        /**
         * A false answer is boxed to Boolean.FALSE, which is non-null, so await also stops on it;
         * the group steps that expect false depend on this.
         */
        public void onSuccess(boolean v) { value = v; }
        public void onUserLogout(MRGSAuthenticationNetwork v) { value = v; }
        public void onError(MRGSError e) { error = e; }

        /** Idles the main looper until an answer comes, at most 10 s. */
        Got await() throws InterruptedException {
            // 500 rounds of 20 ms give the 10 s limit; idle runs the tasks posted to the main
            // looper, and the sleep gives work on other threads time to post its answer.
            for (int i = 0; i < 500 && value == null && error == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Fails the test when neither a value nor an error arrived in time.
            assertTrue("no answer", value != null || error != null);
            return this;
        }
    }

    /**
     * Each list overload gets its own subclass because onSuccess(List<MRGSUser>) and
     * onSuccess(List<String>) have the same erasure and cannot share one class.
     */
    static class Users extends Got implements MRGSSocial.FriendsCallback {
        public void onSuccess(List<MRGSUser> v) { value = v; }
    }

    static class Recipients extends Got implements MRGSSocial.GameRequestResultCallback {
        public void onSuccess(List<String> v) { value = v; }
    }

    static class Ids extends Got implements MRGSVK.MRGSUserIdsCallback {
        public void onSuccess(List<Integer> v) { value = v; }
    }

    @Before
    public void start() throws Exception {
        // Writes a real 8 by 6 PNG so that user 1 has a fetchable avatar; usersFriendsAndAvatar
        // expects the decoded bitmap to have these sizes.
        File avatar = File.createTempFile("avatar", ".png");
        avatar.deleteOnExit();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", avatar);
        // The graph is reached through static calls, so it is reset before reseeding or one test's
        // friends and sessions would leak into the next.
        VKSocialGraph.reset();
        VKSocialGraph.addUser(1, "Ivan", "Petrov", avatar.toURI().toString());
        // This URL is only read back as a string and is never fetched.
        VKSocialGraph.addUser(2, "Anna", "Sokolova", "https://vk.example/anna.jpg");
        VKSocialGraph.addUser(3, "Oleg", "Ivanov", null);
        VKSocialGraph.addUser(4, "Nina", "Orlova", null);
        // User 1's friends are 2 and 3; only 2 has the app, so later asserts expect 2 for game
        // requests and 3 for invites.
        VKSocialGraph.addFriends(1, 2);
        VKSocialGraph.addFriends(1, 3);
        VKSocialGraph.installApp(2);
        // Only group 77 exists; joining 78 is expected to fail.
        VKSocialGraph.addGroup(77);

        game = Robolectric.buildActivity(Activity.class).setup().get();
        // MRGService.init comes before createInstance on purpose.
        MRGService.init(game);
        vk = MRGSVK.createInstance();
    }

    /** The game logs in; the user signs in as userId on the VK login screen. */
    private MRGSCredentials login(int userId, String... scopes) throws Exception {
        // Declared before loginWithScopes so that the answer is captured once the result reaches
        // the screen.
        Got got = new Got();
        vk.loginWithScopes(Arrays.asList(scopes), got);
        Intent started = shadowOf(game).getNextStartedActivity();
        VkLoginActivity screen = Robolectric.buildActivity(VkLoginActivity.class, started).setup().get();
        // VkLoginActivity opens the VK screen for a result; its intent is needed to deliver the
        // matching result.
        Intent vkScreen = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The VK screen answers RESULT_OK with the data for a sign-in as userId.
        shadowOf(screen).receiveResult(vkScreen, Activity.RESULT_OK, VK.signInOnLoginScreen(userId));
        // The screen must close itself after passing the result on.
        assertTrue(screen.isFinishing());
        assertNull(got.await().error);
        return (MRGSCredentials) got.value;
    }

    private static Bundle bundle(Object user) {
        // Reads the user's fields from its bundle for the "vk" network, such as userId, name and
        // avatarUrl.
        return ((MRGSUser) user).toBundle("vk");
    }

    @Test
    public void loginKeepsTheTokenAcrossRestartAndLogoutClearsIt() throws Exception {
        Got noLogout = new Got();
        vk.setOnExternalLogoutCallback(noLogout);
        // Before any login, friends and current-user calls answer with error code 52.
        assertEquals(52, call(u -> vk.getFriends(u)).error.getErrorCode());
        Got user = new Got();
        vk.getCurrentUser(user);
        assertEquals(52, user.error.getErrorCode());
        assertFalse(vk.isLoggedIn());
        assertNull(vk.getAuthInfo());

        MRGSCredentials credentials = login(1, "wall", "friends", "offline");
        assertEquals("1", credentials.getUserId());
        // The requested scopes were wall, friends and offline, but the granted list is expected as
        // friends, wall, offline, so the order is checked exactly.
        assertEquals(Arrays.asList("friends", "wall", "offline"),
                credentials.getAuthInfo().toBundle().getStringArrayList("grantedScopes"));
        assertTrue(vk.isLoggedIn());
        assertEquals(Arrays.asList("friends", "wall", "offline"), vk.getAuthInfo().toBundle().getStringArrayList("grantedScopes"));
        assertEquals(0L, vk.getAuthInfo().toBundle().getLong("expirationDate"));

        // restarted without network: the check fails, the token stays and no logout is reported
        VK.setOffline(true);
        Got offline = new Got();
        MRGSVK.createInstance().setOnExternalLogoutCallback(offline);
        shadowOf(Looper.getMainLooper()).idle();
        VK.setOffline(false);
        // A failed check must neither log out nor call the callback.
        assertNull(offline.value);

        // A fresh instance after the failed check still sees the same token and scopes.
        vk = MRGSVK.createInstance();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vk.isLoggedIn());
        Bundle kept = vk.getAuthInfo().toBundle();
        assertEquals(credentials.getAuthInfo().toBundle().getString("token"), kept.getString("token"));
        assertEquals(Arrays.asList("friends", "wall", "offline"), kept.getStringArrayList("grantedScopes"));

        vk.logout();
        assertFalse(vk.isLoggedIn());
        assertNull(vk.getAuthInfo());
        // Logout also clears the kept token, so a later instance starts logged out.
        assertFalse(MRGSVK.createInstance().isLoggedIn());
        shadowOf(Looper.getMainLooper()).idle();
        // noLogout was registered before any session; a logout the game asks for is not reported
        // as external.
        assertNull("no session, no external logout", noLogout.value);
    }

    @Test
    public void loginCancelledOnTheScreenAnswersAnError() throws Exception {
        Got got = new Got();
        vk.login(got);
        VkLoginActivity screen = Robolectric.buildActivity(VkLoginActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // A cancel with null data stands for the player closing the VK screen.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // Cancelling answers with code 55; the screen still finishes.
        assertEquals(55, got.await().error.getErrorCode());
        assertFalse(vk.isLoggedIn());
        assertTrue(screen.isFinishing());
    }

    private interface Call {
        void run(Users users);
    }

    /**
     * Runs one list-answering request with a fresh Users and waits, so a test can write a request
     * as a single lambda.
     */
    private static Users call(Call call) throws InterruptedException {
        Users users = new Users();
        call.run(users);
        users.await();
        return users;
    }

    @Test
    public void usersFriendsAndAvatar() throws Exception {
        login(1, "friends");
        Got current = new Got();
        vk.getCurrentUser(current);
        Bundle me = bundle(current.await().value);
        assertEquals("1", me.getString("userId"));
        assertEquals("Ivan Petrov", me.getString("name"));

        Got anna = new Got();
        vk.getUserWithId("2", anna);
        assertEquals("Anna Sokolova", bundle(anna.await().value).getString("name"));
        assertEquals("https://vk.example/anna.jpg", bundle(anna.value).getString("avatarUrl"));

        // Users come back in the order of the requested ids: 3, then 4.
        List<?> users = (List<?>) call(u -> vk.getUsersWithId(Arrays.asList("3", "4"), u)).value;
        assertEquals("Oleg Ivanov", bundle(users.get(0)).getString("name"));
        assertEquals("Nina Orlova", bundle(users.get(1)).getString("name"));

        // User 1 has two friends, expected in the order 2, then 3.
        List<?> friends = (List<?>) call(u -> vk.getFriends(u)).value;
        assertEquals(2, friends.size());
        assertEquals("2", bundle(friends.get(0)).getString("userId"));
        assertEquals("3", bundle(friends.get(1)).getString("userId"));

        Got avatar = new Got();
        vk.getUserAvatar((MRGSUser) current.value, avatar);
        Bitmap bitmap = (Bitmap) avatar.await().value;
        assertEquals(8, bitmap.getWidth());
        assertEquals(6, bitmap.getHeight());
    }

    @Test
    public void gameRequestsToFriends() throws Exception {
        login(1, "friends");
        Recipients sent = new Recipients();
        vk.sendGameRequest("Come and play", "Invite", true, Collections.singletonList("2"), sent);
        assertEquals(Collections.singletonList("2"), sent.await().value);
        // The graph records the request text for recipient 2.
        assertEquals(Collections.singletonList("Come and play"), VKSocialGraph.appRequestsTo(2));

        Recipients notFriend = new Recipients();
        // User 4 is not a friend of user 1, so the request is expected to fail with code 55.
        vk.sendGameRequest("Hi", "Invite", true, Collections.singletonList("4"), notFriend);
        assertEquals(55, notFriend.await().error.getErrorCode());

        Got deleted = new Got();
        // Even an empty request id is expected to answer success (true).
        vk.deleteGameRequest("", deleted);
        assertEquals(true, deleted.await().value);

        Ids invite = new Ids();
        vk.getFriendsForInvite(invite);
        // Friends without the app (3) are invite candidates; friends with it (2) are game-request
        // candidates.
        assertEquals(Collections.singletonList(3), invite.await().value);
        Ids request = new Ids();
        vk.getFriendsForGameRequest(request);
        assertEquals(Collections.singletonList(2), request.await().value);
    }

    @Test
    public void wallPostAndGroupMembership() throws Exception {
        login(1, "wall", "groups");
        // MRGSVKPostOnWall is an inner class, so it is built through the vk instance.
        MRGSVK.MRGSVKPostOnWall post = vk.new MRGSVKPostOnWall();
        post.setMessage("Level 5!");
        post.setUserId("2");
        post.setPhotoUris(Collections.singletonList("https://vk.example/shot.png"));
        Got posted = new Got();
        vk.postOnWall(post, posted);
        assertTrue((Integer) posted.await().value > 0);
        // The wall of user 2 receives the message and the photo URL joined by one space.
        assertEquals(Collections.singletonList("Level 5! https://vk.example/shot.png"), VKSocialGraph.wallOf(2));

        // Each row is an action and its expected answer: not a member, join, member, leave, not a
        // member again.
        for (Object[] step : new Object[][]{{"is", false}, {"join", true}, {"is", true}, {"leave", true}, {"is", false}}) {
            Got got = new Got();
            if ("is".equals(step[0])) vk.isGroupMember("77", got);
            else if ("join".equals(step[0])) vk.joinGroup("77", got);
            else vk.leaveGroup("77", got);
            // The action name is the message, so a failure shows which step broke.
            assertEquals(step[0] + "", step[1], got.await().value);
        }
        Got unknown = new Got();
        vk.joinGroup("78", unknown);
        assertEquals(55, unknown.await().error.getErrorCode());
    }

    @Test
    public void expiredTokenReachesTheExternalLogoutCallback() throws Exception {
        login(1, "friends");
        // Ends user 1's sessions in the graph, so the kept token no longer works.
        VKSocialGraph.endSessions(1);
        assertEquals(55, call(u -> vk.getFriends(u)).error.getErrorCode());
        Got kept = new Got();
        // The expiry has already been seen; registering the callback afterwards reports it at
        // once, which is why value is checked without await.
        vk.setOnExternalLogoutCallback(kept);
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte, kept.value);

        // the game restarts with the expired token: the check logs out and reports
        vk = MRGSVK.createInstance();
        Got restarted = new Got();
        vk.setOnExternalLogoutCallback(restarted);
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte, restarted.await().value);
        assertFalse(vk.isLoggedIn());
    }
}
