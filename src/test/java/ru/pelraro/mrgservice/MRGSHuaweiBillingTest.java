/*
 * Runs Huawei billing through the same MRGService path as the Google tests, with the billing
 * choice switched by BillingSettingsShadow returning "huawei" in the settings options. Products of
 * all three price types go into the IapClient store, and purchases open
 * HuaweiBillingProxyActivity, which in turn opens the payment screen. pay() drives those two
 * activities by hand and returns the screen's answer. Results land in the shared Events recorder,
 * and checks reach MRGSServer as BankCheckReceipt packets.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.IapPaymentActivity;
import com.huawei.hms.iap.entity.ProductInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import mrgsserver.MRGSServer;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.huawei.HuaweiBillingProxyActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingSettingsShadow.class, instrumentedPackages = "ru.pelraro.mrgservice.MRGSSettings")
public class MRGSHuaweiBillingTest {
    private MRGSServer server;
    private Activity game;
    private final MRGSGoogleBillingV2Test.Events events = new MRGSGoogleBillingV2Test.Events();
    private MRGSHuaweiBilling billing;

    @Before
    public void startTheGame() throws Exception {
        // The static field must be set before MRGService.init so the settings read during init
        // name huawei.
        BillingSettingsShadow.billing = "huawei";
        IapClient.resetStore();
        // Prices are in micros: 990000 USD is later shown as "USD 0.99".
        IapClient.addProduct(new ProductInfo("gems", IapClient.PriceType.IN_APP_CONSUMABLE, "100 gems", "Gems", 990000, "USD"));
        IapClient.addProduct(new ProductInfo("vip", IapClient.PriceType.IN_APP_NONCONSUMABLE, "VIP", "No ads", 2990000, "USD"));
        IapClient.addProduct(new ProductInfo("pass", IapClient.PriceType.IN_APP_SUBSCRIPTION, "Pass", "Season pass", 4990000, "USD"));
        game = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.init(game);
        server = new MRGSServer(Uri.parse(MRGService.getMRGSHost().getAPI()).getPort());
        MRGSUsers.instance().setUserId("player-1");
        billing = MRGSHuaweiBilling.instance();
        billing.setDelegate(null);
        billing.setDelegateEx(events);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void loadProducts() throws Exception {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        request.add("gems", "cons");
        request.add("vip", "noncons");
        request.add("pass", "subs");
        // "unknown" is not in the store and must come back in invalidItems.
        request.add("unknown", "cons");
        billing.requestProductsInfoWithRequest(request);
        events.await("products", 1);
    }

    /** The system's part: opens the proxy activity the billing started, its payment screen, and hands the screen's answer back. */
    private Intent pay() {
        // The first activity started from the game must be the proxy. Creating it starts the
        // payment screen, which is the next started activity.
        Intent proxyIntent = shadowOf(game).getNextStartedActivity();
        assertEquals(HuaweiBillingProxyActivity.class.getName(), proxyIntent.getComponent().getClassName());
        HuaweiBillingProxyActivity proxy = Robolectric.buildActivity(HuaweiBillingProxyActivity.class, proxyIntent).create().get();
        Intent payment = shadowOf(game).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(IapPaymentActivity.class, payment).create().get();
        // The screen's result code and intent are handed to the proxy as an activity result, and
        // the proxy must then finish.
        shadowOf(proxy).receiveResult(payment, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(proxy.isFinishing());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void loadsConsumableNonConsumableAndSubscriptionAndTellsUnknownOnes() throws Exception {
        loadProducts();
        List<String> skus = new ArrayList<>();
        // Each entry is sku:type:price, so the string below also checks the order of validItems
        // and the price format.
        for (MRGSPurchaseItem item : events.products.validItems) skus.add(item.getSku() + ":" + item.getType() + ":" + item.price);
        assertEquals("[gems:cons:USD 0.99, vip:noncons:USD 2.99, pass:subs:USD 4.99]", skus.toString());
        assertEquals("[unknown]", events.products.invalidItems.toString());
        assertEquals("VIP", billing.getProductInfo("vip").title);
    }

    @Test
    public void unpaidPaymentEndsInTheCancelledCallback() throws Exception {
        loadProducts();
        billing.buyItem("gems");
        // Without setNextPaymentPaid the screen answers with returnCode 60000, which billing
        // reports as cancelled with no server check.
        assertEquals(60000, pay().getIntExtra("returnCode", 0));
        events.await("cancelled", 1);
        assertEquals("gems", events.purchase.getProductIdentifier());
        assertTrue(MRGSGoogleBillingV2Test.receipts(server).isEmpty());
    }

    @Test
    public void paidConsumableIsCheckedByTheServerThenConsumed() throws Exception {
        loadProducts();
        IapClient.setNextPaymentPaid();
        // The three-argument buyItem takes null as its middle argument here and "chest-7" as the
        // payload, which comes back on the result.
        billing.buyItem("gems", null, "chest-7");
        Intent answer = pay();
        events.await("success", 1);

        assertEquals("gems", events.purchase.getProductIdentifier());
        assertEquals("chest-7", events.purchase.getDeveloperPayload());
        MRGSServer.Received receipt = MRGSGoogleBillingV2Test.receipts(server).get(0);
        assertEquals("gems", receipt.get.get("sq"));
        assertEquals("huawei", receipt.post.get("billing"));
        assertEquals("player-1", receipt.post.get("userId"));
        // The receipt sent for checking carries the signature from the payment screen's answer.
        assertTrue(receipt.post.get("transactionReceipt").contains(answer.getStringExtra("inAppDataSignature")));
        // consumed: the store no longer owns it
        billing.restoreTransaction();
        events.await("restored", 1);
        // Restore finds nothing to replay, so there is still one receipt and no second success.
        assertEquals(1, MRGSGoogleBillingV2Test.receipts(server).size());
    }

    @Test
    public void restoreReplaysOwnedPurchasesAndCompletes() throws Exception {
        loadProducts();
        IapClient.setNextPaymentPaid();
        billing.buyItem("vip");
        pay();
        events.await("success", 1);

        // The non-consumable stays owned, so restore reports it as a second success without
        // another server check.
        billing.restoreTransaction();
        events.await("restored", 1);
        assertEquals("[products, success, success, restored]", events.names.toString());
        assertEquals("vip", events.purchase.getProductIdentifier());
        assertEquals(1, MRGSGoogleBillingV2Test.receipts(server).size());
    }

    @Test
    public void buyIsRefusedWithoutACurrentUserOrForAnUnknownSku() throws Exception {
        loadProducts();
        // A SKU missing from the loaded products fails with "Invalid SKU" in the error text.
        billing.buyItem("unknown");
        events.await("failed", 1);
        assertTrue(events.purchase.getError().getErrorText().contains("Invalid SKU"));

        MRGSUsers.instance().setUserId(null);
        billing.buyItem("gems");
        events.await("failed", 2);
        assertEquals(2, events.purchase.getError().getErrorCode());
        // A refused buy must not start the proxy activity.
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }
}
