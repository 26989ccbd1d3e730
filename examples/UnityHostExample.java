/*
 * Starts the game activity under Robolectric, points UnityPlayer.currentActivity at it and calls
 * each part once, printing what it returns. Order matters at the start: currentActivity is set
 * before MRGService.init, which is handed that field, and the settings file is read before an
 * MRGSServer is built on the port of its host option. The later parts are single calls: Google
 * Games, a local push, GDPR, a deep link, Samsung billing, VK login and the CCPA opt-out. Google
 * billing runs last because its delegate callbacks arrive through the main looper, so the test
 * thread pumps that looper until each expected callback is recorded, then stops the server.
 */
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import com.ironsource.mediationsdk.IronSource;
import com.my.target.common.MyTargetPrivacy;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import mrgsserver.MRGSServer;
import ru.pelraro.mrgservice.MRGSBilling;
import ru.pelraro.mrgservice.MRGSBillingDelegate;
import ru.pelraro.mrgservice.MRGSGoogleBillingV2;
import ru.pelraro.mrgservice.MRGSPurchaseItem;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGSNotificationCenter;
import ru.pelraro.mrgservice.MRGSNotificationCenterImpl;
import ru.pelraro.mrgservice.MRGSPushNotification;
import ru.pelraro.mrgservice.MRGSSamsungIAP;
import ru.pelraro.mrgservice.MRGSSettings;
import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.googlegames.MRGSGoogleGames;
import ru.pelraro.mrgservice.vk.MRGSVK;
import ru.pelraro.mrgservice.ccpa.privacy.PrivacyMediator;
import ru.qualevo.deeplinking.DeepLinking;
import ru.qualevo.deeplinking.DeepLinkingActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's part, and no more: the game activity under Robolectric, UnityPlayer.currentActivity set,
 * then a first call of each part, printing what it returns.
 * Run: mvn -B test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it is a live current
        // activity for the calls below.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = game;
        MRGSSettings settings = new MRGSSettings();
        settings.readSettingFile(game);
        MRGSServer server = new MRGSServer(Uri.parse(settings.getOptions().getString("host")).getPort());
        MRGService.init(UnityPlayer.currentActivity);
        System.out.println("MRGService.init: app context " + MRGService.getAppContext().getPackageName()
                + ", current activity " + MRGService.instance().getCurrentActivity().getClass().getSimpleName());
        System.out.println("Google Play Games isLoggedIn: "
                + MRGSGoogleGames.createInstance(new MRGSGoogleGames.InitParams(new android.os.Bundle())).isLoggedIn());

        MRGSNotificationCenter notifications = MRGSNotificationCenterImpl.getInstance();
        // The date is in Unix seconds, one hour ahead: 1,700,000,000,000 ms becomes 1,700,000,000
        // + 3600 = 1,700,003,600.
        notifications.addLocalPush(MRGSPushNotification.create("{\"id\": 1, \"title\": \"Chest is ready\", "
                + "\"message\": \"Come back for your reward\", \"date\": " + (System.currentTimeMillis() / 1000 + 3600) + "}"));
        // Looked up by the id 1 set in the JSON above.
        MRGSPushNotification push = notifications.getLocalPush(1);
        System.out.println("local push " + push.getId() + " \"" + push.getTitle() + "\" scheduled at " + push.getDate()
                + ", pushes kept: " + notifications.getAllLocalPushes().size());

        System.out.println("GDPR: agreement must be shown " + MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR().shouldShowGDPR());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://promo/spring"));
        DeepLinkingActivity linking = Robolectric.buildActivity(DeepLinkingActivity.class, link).create().get();
        // The deep link activity is only created, and the next started activity recorded on its
        // shadow shows where the link was forwarded.
        System.out.println("deep link: " + DeepLinking.GetDeepLinkingURL()
                + " -> " + Shadows.shadowOf(linking).getNextStartedActivity().getComponent().getClassName());
        System.out.println("Samsung billing available (Galaxy Store installed): "
                + MRGSSamsungIAP.instance().isBillingAvailable(game));
        MRGSVK vk = MRGSVK.createInstance();
        vk.login(null);
        // The activity that login started is read from the game activity's shadow.
        System.out.println("VK: isLoggedIn " + vk.isLoggedIn() + ", login opens "
                + Shadows.shadowOf(game).getNextStartedActivity().getComponent().getShortClassName());

        new PrivacyMediator(game).preventShareData();
        System.out.println("ccpa preventShareData: IronSource do_not_sell=" + IronSource.metaData.get("do_not_sell")
                + ", myTarget ccpaUserConsent=" + MyTargetPrivacy.ccpaUserConsent);

        // Google Play billing: the store's catalog (the stand-in's), the game's user; load the products, buy one (unpaid)
        BillingClient.addToCatalog(new SkuDetails("{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"100 coins\","
                + "\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));
        // The user is set before billing because developer payloads are stored with the current
        // user id and read back only for that same user.
        MRGSUsers.instance().setUserId("player-1");
        // A thread-safe list, since the delegate may add from whichever thread delivers billing
        // callbacks while this thread polls its size.
        final List<String> billingGot = new CopyOnWriteArrayList<>();
        MRGSGoogleBillingV2.instance().setDelegate(new MRGSBillingDelegate() {
            public void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> items) {
                // Reads only the first item, so an empty product list would throw here.
                billingGot.add("loadProductsDidFinished: " + items.get(0).getSku() + " " + items.get(0).title + " " + items.get(0).price);
            }
            public void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
                billingGot.add("purchaseComplete: " + item.getSku());
            }
            public void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String errorText) {
                billingGot.add("purchaseFail: " + item.getSku() + " - " + errorText);
            }
            public void purchaseIsPending(MRGSBilling billing, MRGSPurchaseItem item) {
                billingGot.add("purchaseIsPending: " + item.getSku());
            }
        });
        // The type "cons" is one of the product types cons, noncons and subs.
        MRGSGoogleBillingV2.instance().getProductsInfoWithTypes(new ArrayList<>(Collections.singletonList(new Pair<>("coins", "cons"))));
        // One entry means the products have loaded; the second, after buyItem, is whichever of
        // complete, fail or pending the purchase produced.
        waitOnMainLooper(billingGot, 1);
        MRGSGoogleBillingV2.instance().buyItem("coins");
        waitOnMainLooper(billingGot, 2);
        System.out.println("google billing: " + billingGot);
        server.stop();
    }

    /**
     * Runs the main looper's queued tasks and sleeps 20 ms per round, for at most 500 rounds or
     * about 10 seconds. It returns quietly on timeout, so the later print shows whatever arrived.
     */
    private static void waitOnMainLooper(List<String> got, int count) throws InterruptedException {
        for (int i = 0; i < 500 && got.size() < count; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
