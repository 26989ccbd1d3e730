/*
 * Runs Samsung IAP through MRGService, with BillingSettingsShadow returning "samsung" as the
 * billing. Products are added to the IapHelper store as JSON, and setNextPaymentPaid decides
 * whether the next payment goes through. Results reach the shared Events recorder, and server
 * checks arrive as BankCheckReceipt packets. owned() lists what the store still holds, and
 * awaitConsumed polls it, because consumption can finish after the success callback.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.mrgservice.MRGServiceTest.await;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import mrgsserver.MRGSServer;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingSettingsShadow.class, instrumentedPackages = "ru.pelraro.mrgservice.MRGSSettings")
public class MRGSSamsungIAPTest {
    private MRGSServer server;
    private Activity game;
    private IapHelper store;
    private final MRGSSamsungIAP billing = MRGSSamsungIAP.instance();
    private final MRGSGoogleBillingV2Test.Events events = new MRGSGoogleBillingV2Test.Events();

    @Before
    public void startTheGame() throws Exception {
        // Set before init so the settings read during init name samsung.
        BillingSettingsShadow.billing = "samsung";
        game = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.init(game);
        server = new MRGSServer(Uri.parse(MRGService.getMRGSHost().getAPI()).getPort());
        store = IapHelper.getInstance(game);
        // consumableYN "Y" is expected to map to "cons", and type "subscription" to "subs".
        store.addProduct("{\"itemId\":\"coins\",\"itemName\":\"100 coins\",\"itemDesc\":\"Coins\",\"itemPrice\":0.99,"
                + "\"itemPriceString\":\"$0.99\",\"currencyCode\":\"USD\",\"type\":\"item\",\"consumableYN\":\"Y\"}");
        store.addProduct("{\"itemId\":\"vip\",\"itemName\":\"VIP\",\"itemDesc\":\"VIP month\",\"itemPrice\":4.99,"
                + "\"itemPriceString\":\"$4.99\",\"currencyCode\":\"USD\",\"type\":\"subscription\",\"consumableYN\":\"N\"}");
        MRGSUsers.instance().setUserId("player-1");
        billing.setDelegate(null);
        billing.setDelegateEx(events);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void loadProducts() throws InterruptedException {
        billing.requestProductsInfoWithRequest(new MRGSBankProductsRequest()); // Samsung loads the whole catalog
        events.await("products", 1);
    }

    /**
     * getOwnedList answers through a callback, so this waits until a list has been set.
     */
    private List<OwnedProductVo> owned() throws InterruptedException {
        AtomicReference<List<OwnedProductVo>> items = new AtomicReference<>();
        store.getOwnedList("all", (error, list) -> items.set(list));
        await(() -> items.get() != null);
        return items.get();
    }

    private void awaitConsumed() throws InterruptedException {
        // Polls at most 50 times with a 20 ms sleep, about a second, before the final assert.
        for (int i = 0; i < 50 && !owned().isEmpty(); i++) Thread.sleep(20);
        assertTrue(owned().isEmpty());
    }

    @Test
    public void loadProductsTypesSubscriptions() throws Exception {
        loadProducts();
        ArrayList<MRGSPurchaseItem> items = events.products.validItems;
        assertEquals(2, items.size());
        assertEquals("cons", billing.getProductInfo("coins").type);
        // The micros come from itemPrice: 0.99 gives "990000", as a string.
        assertEquals("990000", billing.getProductInfo("coins").getPriceMicros());
        assertEquals("subs", billing.getProductInfo("vip").type);
    }

    @Test
    public void unpaidPurchaseIsCancelledAndUnknownProductFails() throws Exception {
        loadProducts();
        // No paid payment was set, so the purchase is cancelled and nothing ends up owned.
        billing.buyItem(new MRGSBankPurchaseRequest("coins", "chest-7"));
        events.await("cancelled", 1);
        assertEquals("coins", events.purchase.getProductIdentifier());
        assertTrue(owned().isEmpty());

        // A SKU not in the store ends in a failed callback, never success.
        billing.buyItem("no-such-item");
        events.await("failed", 1);
        assertFalse(events.names.contains("success"));
    }

    @Test
    public void paidPurchaseIsCheckedByTheServerAndConsumed() throws Exception {
        loadProducts();
        store.setNextPaymentPaid();
        billing.buyItem(new MRGSBankPurchaseRequest("coins", "chest-7"));
        events.await("success", 1);

        MRGSServer.Received receipt = MRGSGoogleBillingV2Test.receipts(server).get(0);
        assertEquals("coins", receipt.get.get("sq"));
        assertEquals("samsung", receipt.post.get("billing"));
        assertEquals("chest-7", receipt.post.get("developerPayload"));
        // product[price] carries the store's price string, not the number.
        assertEquals("$0.99", receipt.post.get("product[price]"));
        MRGSBankPurchaseResult result = events.purchase;
        assertEquals("coins", result.getProductIdentifier());
        // The transactionId sent to the server is the transaction identifier on the result.
        assertEquals(receipt.post.get("transactionId"), result.getTransaction().getTransactionIdentifier());
        awaitConsumed();
    }

    @Test
    public void restoreReportsOwnedConsumablesAgain() throws Exception {
        loadProducts();
        store.setNextPaymentPaid();
        store.startPayment("coins", "", false, (error, purchase) -> { }); // paid, but the game was closed before it heard
        // The purchase id of the purchase the billing never heard about.
        String purchaseId = owned().get(0).getPurchaseId();

        billing.restoreTransaction();
        events.await("success", 1);
        // Restore checks it with the server, using the purchase id as the transactionReceipt, and
        // then consumes it.
        assertEquals(purchaseId, MRGSGoogleBillingV2Test.receipts(server).get(0).post.get("transactionReceipt"));
        awaitConsumed();
    }

    @Test
    public void billingIsAvailableOnlyWithTheStoreApp() {
        // False until the store app's package is installed.
        assertFalse(billing.isBillingAvailable(game));
        PackageInfo galaxyStore = new PackageInfo();
        galaxyStore.packageName = "com.sec.android.app.samsungapps";
        shadowOf(game.getPackageManager()).installPackage(galaxyStore);
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(game, available::set);
        // No await: with the store installed the callback has already run when isBillingAvailable
        // returns.
        assertEquals(true, available.get());
    }

    @Test
    public void plainDelegateHearsTheCancelledPurchase() throws Exception {
        final List<String> plain = new CopyOnWriteArrayList<>();
        billing.setDelegateEx(null);
        billing.setDelegate(new MRGSBillingDelegate() {
            public void loadProductsDidFinished(MRGSBilling b, ArrayList<MRGSPurchaseItem> items) { plain.add("loaded " + items.size()); }
            public void purchaseComplete(MRGSBilling b, MRGSPurchaseItem item, String answer) { plain.add("complete " + item.getSku()); }
            public void purchaseFail(MRGSBilling b, MRGSPurchaseItem item, String error) { plain.add("fail " + item.getSku()); }
            public void purchaseIsPending(MRGSBilling b, MRGSPurchaseItem item) { plain.add("pending " + item.getSku()); }
        });
        billing.requestProductsInfoWithRequest(new MRGSBankProductsRequest());
        await(() -> plain.size() == 1);
        // No paid payment was set, so this purchase is cancelled. The plain delegate has no
        // cancelled callback and hears it as "fail coins".
        billing.buyItem("coins");
        await(() -> plain.size() == 2);
        assertEquals("fail coins", plain.get(1));
    }
}
