package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.mrgservice.MRGServiceTest.await;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import mrgsserver.MRGSServer;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MRGSSamsungIAPTest.SamsungSettings.class, instrumentedPackages = "ru.pelraro.mrgservice.MRGSSettings")
public class MRGSSamsungIAPTest {
    /** The game's settings file with billing="samsung" (the shipped one names google). */
    @Implements(MRGSSettings.class)
    public static class SamsungSettings {
        @RealObject private MRGSSettings real;

        @Implementation
        protected Bundle getOptions() {
            Bundle options = ReflectionHelpers.getField(real, "options");
            options.putString("billing", "samsung");
            return options;
        }
    }

    private MRGSServer server;
    private Activity game;
    private IapHelper store;
    private final MRGSSamsungIAP billing = MRGSSamsungIAP.instance();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final AtomicReference<Object> last = new AtomicReference<>();

    private final MRGSBillingDelegateEx delegateEx = new MRGSBillingDelegateEx() {
        public void onReceiveProductsResponce(MRGSBankProductsResponse r) { got("products", r); }
        public void onReceiveProductsError(MRGSBankProductsResponse r) { got("productsError", r); }
        public void onReceiveSuccessfullPurchase(MRGSBankPurchaseResult r) { got("success", r); }
        public void onReceiveFailedPurchase(MRGSBankPurchaseResult r) { got("failed", r); }
        public void onReceiveCancelledPurchase(MRGSBankPurchaseResult r) { got("cancelled", r); }
        public void onReceivePendingPurchase(MRGSBankPurchaseResult r) { got("pending", r); }
        public void onTransactionsRestoreCompleted() { got("restored", null); }
    };

    private void got(String event, Object value) { last.set(value); events.add(event); }

    private void awaitEvent(String event) throws InterruptedException {
        await(() -> events.contains(event));
    }

    @Before
    public void startTheGame() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.init(game);
        server = new MRGSServer(Uri.parse(MRGService.getMRGSHost().getAPI()).getPort());
        store = IapHelper.getInstance(game);
        store.addProduct("{\"itemId\":\"coins\",\"itemName\":\"100 coins\",\"itemDesc\":\"Coins\",\"itemPrice\":0.99,"
                + "\"itemPriceString\":\"$0.99\",\"currencyCode\":\"USD\",\"type\":\"item\",\"consumableYN\":\"Y\"}");
        store.addProduct("{\"itemId\":\"vip\",\"itemName\":\"VIP\",\"itemDesc\":\"VIP month\",\"itemPrice\":4.99,"
                + "\"itemPriceString\":\"$4.99\",\"currencyCode\":\"USD\",\"type\":\"subscription\",\"consumableYN\":\"N\"}");
        MRGSUsers.instance().setUserId("player-1");
        billing.setDelegate(null);
        billing.setDelegateEx(delegateEx);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void loadProducts() throws InterruptedException {
        billing.requestProductsInfoWithRequest(new MRGSBankProductsRequest()); // Samsung loads the whole catalog
        awaitEvent("products");
    }

    private List<OwnedProductVo> owned() throws InterruptedException {
        AtomicReference<List<OwnedProductVo>> items = new AtomicReference<>();
        store.getOwnedList("all", (error, list) -> items.set(list));
        await(() -> items.get() != null);
        return items.get();
    }

    private void awaitConsumed() throws InterruptedException {
        for (int i = 0; i < 50 && !owned().isEmpty(); i++) Thread.sleep(20);
        assertTrue(owned().isEmpty());
    }

    private MRGSServer.Received receiptSent() {
        for (MRGSServer.Received r : server.received()) {
            if ("BankCheckReceipt".equals(r.get.get("action"))) return r;
        }
        throw new AssertionError("no BankCheckReceipt sent");
    }

    @Test
    public void loadProductsTypesSubscriptions() throws Exception {
        loadProducts();
        ArrayList<MRGSPurchaseItem> items = ((MRGSBankProductsResponse) last.get()).validItems;
        assertEquals(2, items.size());
        assertEquals("cons", billing.getProductInfo("coins").type);
        assertEquals("990000", billing.getProductInfo("coins").getPriceMicros());
        assertEquals("subs", billing.getProductInfo("vip").type);
    }

    @Test
    public void unpaidPurchaseIsCancelledAndUnknownProductFails() throws Exception {
        loadProducts();
        billing.buyItem(new MRGSBankPurchaseRequest("coins", "chest-7"));
        awaitEvent("cancelled");
        assertEquals("coins", ((MRGSBankPurchaseResult) last.get()).getProductIdentifier());
        assertTrue(owned().isEmpty());

        billing.buyItem("no-such-item");
        awaitEvent("failed");
        assertFalse(events.contains("success"));
    }

    @Test
    public void paidPurchaseIsCheckedByTheServerAndConsumed() throws Exception {
        loadProducts();
        store.setNextPaymentPaid();
        billing.buyItem(new MRGSBankPurchaseRequest("coins", "chest-7"));
        awaitEvent("success");

        MRGSServer.Received receipt = receiptSent();
        assertEquals("coins", receipt.get.get("sq"));
        assertEquals("samsung", receipt.post.get("billing"));
        assertEquals("chest-7", receipt.post.get("developerPayload"));
        assertEquals("$0.99", receipt.post.get("product[price]"));
        MRGSBankPurchaseResult result = (MRGSBankPurchaseResult) last.get();
        assertEquals("coins", result.getProductIdentifier());
        assertEquals(receipt.post.get("transactionId"), result.getTransaction().getTransactionIdentifier());
        awaitConsumed();
    }

    @Test
    public void restoreReportsOwnedConsumablesAgain() throws Exception {
        loadProducts();
        store.setNextPaymentPaid();
        store.startPayment("coins", "", false, (error, purchase) -> { }); // paid, but the game was closed before it heard
        String purchaseId = owned().get(0).getPurchaseId();

        billing.restoreTransaction();
        awaitEvent("success");
        assertEquals(purchaseId, receiptSent().post.get("transactionReceipt"));
        awaitConsumed();
    }

    @Test
    public void billingIsAvailableOnlyWithTheStoreApp() {
        assertFalse(billing.isBillingAvailable(game));
        PackageInfo galaxyStore = new PackageInfo();
        galaxyStore.packageName = "com.sec.android.app.samsungapps";
        shadowOf(game.getPackageManager()).installPackage(galaxyStore);
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(game, available::set);
        assertEquals(true, available.get());
    }

    @Test
    public void plainDelegateHearsTheCancelledPurchase() throws Exception {
        billing.setDelegateEx(null);
        billing.setDelegate(new MRGSBillingDelegate() {
            public void loadProductsDidFinished(MRGSBilling b, ArrayList<MRGSPurchaseItem> items) { got("products", items); }
            public void purchaseComplete(MRGSBilling b, MRGSPurchaseItem item, String answer) { got("success", item); }
            public void purchaseFail(MRGSBilling b, MRGSPurchaseItem item, String error) { got("failed", item); }
            public void purchaseIsPending(MRGSBilling b, MRGSPurchaseItem item) { got("pending", item); }
        });
        loadProducts();
        billing.buyItem("coins");
        awaitEvent("failed");
        assertEquals("coins", ((MRGSPurchaseItem) last.get()).getSku());
    }
}
