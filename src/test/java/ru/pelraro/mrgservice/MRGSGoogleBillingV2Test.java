/*
 * Runs the Google billing singleton end to end under Robolectric against a store catalog the test
 * fills and a local MRGSServer. Each test adds products, inits MRGService with a fresh activity,
 * points the server at the API host's port and sets a user. It then registers an Events delegate
 * that records every callback name and the last result. Tests call billing methods and block in
 * events.await until the expected callback count shows up. They then check the BankCheckReceipt
 * packets the server got and what the store still owns, seen through a separate client.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.mrgservice.MRGServiceTest.await;

import android.app.Activity;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import mrgsserver.MRGSServer;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;

@RunWith(RobolectricTestRunner.class)
public class MRGSGoogleBillingV2Test {
    private MRGSServer server;
    private Activity game;
    /**
     * A new recorder per test, while billing below comes from instance(), so setup re-registers
     * this recorder on it each time.
     */
    private final Events events = new Events();
    private final MRGSGoogleBillingV2 billing = MRGSGoogleBillingV2.instance();

    /** What the game's MRGSBillingDelegateEx got, in order. */
    static class Events implements MRGSBillingDelegateEx {
        /**
         * A CopyOnWriteArrayList and volatile fields let the test thread poll and read while
         * callbacks add from whichever thread delivers them.
         */
        final List<String> names = new CopyOnWriteArrayList<>();
        volatile MRGSBankProductsResponse products;
        volatile MRGSBankPurchaseResult purchase;

        /**
         * Success and error variants write the same field, so products and purchase always hold
         * only the most recent result of either kind.
         */
        public void onReceiveProductsResponce(MRGSBankProductsResponse r) { products = r; names.add("products"); }
        public void onReceiveProductsError(MRGSBankProductsResponse r) { products = r; names.add("productsError"); }
        public void onReceiveSuccessfullPurchase(MRGSBankPurchaseResult r) { purchase = r; names.add("success"); }
        public void onReceiveFailedPurchase(MRGSBankPurchaseResult r) { purchase = r; names.add("failed"); }
        public void onReceiveCancelledPurchase(MRGSBankPurchaseResult r) { purchase = r; names.add("cancelled"); }
        public void onReceivePendingPurchase(MRGSBankPurchaseResult r) { purchase = r; names.add("pending"); }
        public void onTransactionsRestoreCompleted() { names.add("restored"); }

        /**
         * Counts are cumulative for the whole test, so await("failed", 2) waits for a second
         * failure even though the first one is still in the list.
         */
        void await(String name, int count) throws InterruptedException {
            MRGServiceTest.await(() -> names.stream().filter(name::equals).count() >= count);
        }
    }

    /**
     * Builds the JSON by concatenation without escaping, so the arguments must not contain quotes.
     * The description repeats the title and the currency is fixed to USD. micros is the price
     * times 1,000,000, for example $0.99 gives 990000.
     */
    static SkuDetails product(String sku, String type, String title, String price, long micros) throws Exception {
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"title\":\"" + title
                + "\",\"description\":\"" + title + "\",\"price\":\"" + price + "\",\"price_amount_micros\":" + micros
                + ",\"price_currency_code\":\"USD\"}");
    }

    @Before
    public void startTheGame() throws Exception {
        // Reset the store before adding the catalog, so each test starts from only these two
        // products.
        BillingClient.resetStore();
        BillingClient.addToCatalog(product("coins", "inapp", "100 coins", "$0.99", 990000));
        BillingClient.addToCatalog(product("no_ads", "inapp", "No ads", "$2.99", 2990000));
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // init needs the activity built first; the host it sets up is read on the next line to
        // pick the server's port.
        MRGService.init(game);
        server = new MRGSServer(Uri.parse(MRGService.getMRGSHost().getAPI()).getPort());
        // A current user is required for buying; one test clears it to see the purchase refused
        // with code 2.
        MRGSUsers.instance().setUserId("player-1");
        // Clear the plain delegate, since the last test shows results go to it whenever no
        // DelegateEx is set.
        billing.setDelegate(null);
        billing.setDelegateEx(events);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits for the first products callback so later buyItem calls find the SKUs loaded.
     * requestProducts alone does not wait, because the plain-delegate test has no Events to wait
     * on.
     */
    private void loadProducts() throws Exception {
        requestProducts();
        events.await("products", 1);
    }

    private void requestProducts() {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        // The type strings come from the request, not the store: both SKUs are inapp in the
        // catalog, yet "cons" gets consumed and "noncons" acknowledged.
        request.add("coins", "cons");
        request.add("no_ads", "noncons");
        billing.requestProductsInfoWithRequest(request);
    }

    /** The BankCheckReceipt packets the server stand-in received. */
    static List<MRGSServer.Received> receipts(MRGSServer server) {
        List<MRGSServer.Received> receipts = new ArrayList<>();
        for (MRGSServer.Received r : server.received()) {
            // The action is read from the query part (get) of each packet; the receipt fields are
            // read from the body (post).
            if ("BankCheckReceipt".equals(r.get.get("action"))) receipts.add(r);
        }
        return receipts;
    }

    /** What the store keeps as owned, seen through a client of the test's own. */
    private List<Purchase> owned() throws Exception {
        // A separate client with a no-op listener, so checking ownership does not send results
        // into the billing under test. It queries INAPP only, so subscriptions are not seen here.
        BillingClient client = BillingClient.newBuilder(game).setListener((result, purchases) -> { }).build();
        AtomicReference<BillingResult> setup = new AtomicReference<>();
        client.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) { setup.set(result); }
            public void onBillingServiceDisconnected() { }
        });
        MRGServiceTest.await(() -> setup.get() != null);
        return client.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    @Test
    public void loadsCatalogProductsAndTellsUnknownOnes() throws Exception {
        // Three products are asked for but only two are in the catalog, so the third has to come
        // back in invalidItems.
        ArrayList<android.util.Pair<String, String>> products = new ArrayList<>(Arrays.asList(
                new android.util.Pair<>("coins", "cons"),
                new android.util.Pair<>("no_ads", "noncons"),
                new android.util.Pair<>("not_in_store", "cons")));
        billing.getProductsInfoWithTypes(products);
        events.await("products", 1);

        MRGSBankProductsResponse response = events.products;
        assertEquals(2, response.validItems.size());
        MRGSPurchaseItem coins = billing.getProductInfo("coins");
        assertEquals("100 coins", coins.title);
        assertEquals("$0.99", coins.price);
        assertEquals("cons", coins.getType());
        assertEquals("noncons", billing.getProductInfo("no_ads").getType());
        assertEquals(Arrays.asList("not_in_store"), response.invalidItems);

        // An empty request ends in productsError with code 3. That response overwrites
        // events.products, so it is read after the wait.
        billing.requestProductsInfoWithRequest(new MRGSBankProductsRequest());
        events.await("productsError", 1);
        assertEquals(3, events.products.error.getErrorCode());
    }

    @Test
    public void unpaidUnknownAndUserlessPurchasesDoNotSucceed() throws Exception {
        loadProducts();
        // No purchase state was set, so the store does not pay and the purchase ends as cancelled
        // rather than failed.
        billing.buyItem("coins");
        events.await("cancelled", 1);
        assertEquals("coins", events.purchase.getProductIdentifier());

        billing.buyItem("not_in_store");
        events.await("failed", 1);
        assertEquals("not_in_store", events.purchase.getProductIdentifier());

        // With no user the purchase fails with code 2 before anything reaches the server or the
        // store, which the last two asserts check.
        MRGSUsers.instance().setUserId(null);
        billing.buyItem("coins");
        events.await("failed", 2);
        assertEquals(2, events.purchase.getError().getErrorCode());
        assertTrue(events.purchase.getError().getErrorText().contains("current user is unknown"));
        assertTrue(receipts(server).isEmpty());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void paidConsumableIsCheckedByTheServerThenConsumed() throws Exception {
        loadProducts();
        // The state applies to the next purchase, so it is set before every paid buyItem.
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        billing.buyItem(new MRGSBankPurchaseRequest("coins", "chest-7"));
        events.await("success", 1);

        assertEquals(1, receipts(server).size());
        MRGSServer.Received receipt = receipts(server).get(0);
        assertEquals("coins", receipt.get.get("sq"));
        assertEquals("google", receipt.post.get("billing"));
        assertEquals("player-1", receipt.post.get("userId"));
        String orderId = events.purchase.getTransaction().getTransactionIdentifier();
        // The order id the store gives starts with "GPA.", and the receipt sent to the server has
        // to include it.
        assertTrue(orderId.startsWith("GPA."));
        assertTrue(receipt.post.get("transactionReceipt").contains(orderId));
        assertEquals("chest-7", events.purchase.getDeveloperPayload());
        // A "cons" product is consumed after the server check, so the store no longer owns it.
        assertTrue(owned().isEmpty());
    }

    @Test
    public void paidNonConsumableIsAcknowledgedAndRestoredWithoutASecondCheck() throws Exception {
        loadProducts();
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        billing.buyItem("no_ads");
        events.await("success", 1);
        // A "noncons" product stays owned and must be acknowledged.
        assertTrue(owned().get(0).isAcknowledged());

        // Restore replays the owned no_ads as a second success, then "restored". It does not check
        // it with the server again, so the receipt count stays 1.
        billing.restoreTransaction();
        events.await("restored", 1);
        assertEquals(Arrays.asList("products", "success", "success", "restored"), events.names);
        assertEquals("no_ads", events.purchase.getPurchaseItem().getSku());
        assertEquals(1, receipts(server).size());
    }

    @Test
    public void subscriptionChangeCarriesItsPayload() throws Exception {
        // Subscriptions are loaded by their own request; loadProducts is not called here.
        BillingClient.addToCatalog(product("vip_month", "subs", "VIP month", "$4.99", 4990000));
        BillingClient.addToCatalog(product("vip_year", "subs", "VIP year", "$39.99", 39990000));
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        request.add("vip_month", "subs");
        request.add("vip_year", "subs");
        billing.requestProductsInfoWithRequest(request);
        events.await("products", 1);
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        billing.buyItem("vip_month");
        events.await("success", 1);

        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        // changeItem takes the new SKU, then the old one, then the payload. The second receipt
        // carries product[type] "subs".
        billing.changeItem("vip_year", "vip_month", "upgrade-1");
        events.await("success", 2);
        assertEquals("vip_year", events.purchase.getProductIdentifier());
        assertEquals("upgrade-1", events.purchase.getDeveloperPayload());
        assertEquals("subs", receipts(server).get(1).post.get("product[type]"));
    }

    @Test
    public void billingIsAvailableOnceConnected() throws Exception {
        AtomicReference<Boolean> available = new AtomicReference<>();
        // The callback form answers once the connection is set up; after that the plain form
        // returns true right away.
        billing.isBillingAvailable(game, available::set);
        MRGServiceTest.await(() -> available.get() != null);
        assertTrue(available.get());
        assertTrue(billing.isBillingAvailable(game));
    }

    @Test
    public void pendingPurchasesServerRefusalsAndThePlainDelegate() throws Exception {
        loadProducts();
        // A pending purchase is reported but not sent to the server for checking.
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PENDING);
        billing.buyItem("coins");
        events.await("pending", 1);
        assertTrue(receipts(server).isEmpty());

        // a receipt without its transaction receipt is refused by the server
        MRGSTransferManager.addToSendingBuffer(new MRGSRequest.BankCheckReceipt(false).setProductSku("coins").setBilling("google"));
        // The server's refusal comes back as a failed purchase with code 3.
        events.await("failed", 1);
        assertEquals(3, events.purchase.getError().getErrorCode());
        assertFalse(events.names.contains("success"));

        // without MRGSBillingDelegateEx the results reach MRGSBillingDelegate
        final List<String> plain = new CopyOnWriteArrayList<>();
        billing.setDelegateEx(null);
        billing.setDelegate(new MRGSBillingDelegate() {
            public void loadProductsDidFinished(MRGSBilling b, ArrayList<MRGSPurchaseItem> items) { plain.add("loaded " + items.size()); }
            public void purchaseComplete(MRGSBilling b, MRGSPurchaseItem item, String answer) { plain.add("complete " + item.getSku()); }
            public void purchaseFail(MRGSBilling b, MRGSPurchaseItem item, String error) { plain.add("fail " + item.getSku()); }
            public void purchaseIsPending(MRGSBilling b, MRGSPurchaseItem item) { plain.add("pending " + item.getSku()); }
        });
        requestProducts();
        // The plain delegate gets one "loaded" call for both products, so one entry means the load
        // is done.
        MRGServiceTest.await(() -> plain.size() == 1);
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        billing.buyItem("no_ads");
        MRGServiceTest.await(() -> plain.size() == 2);
        // The PURCHASED state went to the no_ads buy, so this one is unpaid. The plain delegate
        // has no cancelled callback, and the result arrives as "fail coins".
        billing.buyItem("coins");
        MRGServiceTest.await(() -> plain.size() == 3);
        assertEquals(Arrays.asList("loaded 2", "complete no_ads", "fail coins"), plain);
    }
}
