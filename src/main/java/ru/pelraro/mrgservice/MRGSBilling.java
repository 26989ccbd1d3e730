/*
 * Base for the store billings: subclasses provide the game-facing calls and the requestSuccess and
 * requestFail handlers, while this class turns the transfer manager's receipt-check answers into
 * calls of those handlers. receiptAnswers sees every uploaded packet but acts only on
 * BankCheckReceipt packets whose POST billing matches getBillingName, so several billings can
 * listen at once. It also keeps developer payloads in SharedPreferences as one JSON record per
 * sku, holding the payload and the id of the user who bought, and getDeveloperPayload hands a
 * payload back only to that same user.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Общий биллинг магазинов (Google, Huawei, Samsung). Игра работает с биллингом, который запустил MRGService.init.
 */
public abstract class MRGSBilling {
    private static final String PAYLOADS = "MRGSBillingDeveloperPayloads";

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract void setDelegateEx(MRGSBillingDelegateEx delegate);

    public abstract MRGSPurchaseItem getProductInfo(String sku);

    public abstract void getProductsInfoWithTypes(ArrayList<Pair<String, String>> products);

    public abstract void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> products);

    public abstract void requestProductsInfoWithRequest(MRGSBankProductsRequest request);

    public abstract void buyItem(String sku);

    public abstract void buyItem(String sku, String type);

    public abstract void buyItem(String sku, String type, String developerPayload);

    public abstract void buyItem(MRGSPurchaseItem item);

    public abstract void buyItem(MRGSBankPurchaseRequest request);

    public abstract void changeItem(String newSku, String oldSku, String developerPayload);

    public abstract void changeItem(String newSku, String oldSku, String type, String developerPayload);

    public abstract void changeItem(MRGSPurchaseItem newItem, MRGSPurchaseItem oldItem);

    public abstract void restoreTransaction();

    public abstract void autoRestoreTransactions(boolean enable);

    public abstract boolean isBillingAvailable(Context context);

    public abstract void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);

    public abstract void redeemPromoCode(String code);

    public abstract String getBillingName();

    public abstract void onResume();

    public abstract void onPause();

    /**
     * Сервер MRGS подтвердил покупку (ответ на BankCheckReceipt).
     */
    abstract void requestSuccess(String answer, String sku, MRGSMap purchaseData);

    /**
     * Сервер MRGS не подтвердил покупку или запрос не дошёл.
     */
    abstract void requestFail(int errorCode, String errorText, String sku, MRGSMap purchaseData);

    /**
     * Ответы сервера на BankCheckReceipt этого биллинга; MRGService.init регистрирует их у MRGSTransferManager.
     */
    final MRGSTransferManager.MRGSTransferManagerDelegate receiptAnswers = new MRGSTransferManager.MRGSTransferManagerDelegate() {
        @Override
        public void uploadFinished(String answer, MRGSMap packet) {
            // Packets of other requests or of other billings are ignored here.
            if (!isOwnReceipt(packet)) {
                return;
            }
            MRGSMap answerMap = MRGSJson.mapWithString(answer);
            // An unparseable answer and an answer carrying errorCode both count as failures; any
            // other JSON object is a success, passed on as the raw answer.
            if (answerMap == null || answerMap.containsKey("errorCode")) {
                // The code is used only when the server sent it as an int, otherwise 0; for
                // example {"errorCode":5,"errorText":"x"} yields requestFail(5, "x", ...).
                int code = answerMap != null && answerMap.get("errorCode") instanceof Integer ? (Integer) answerMap.get("errorCode") : 0;
                // With a parsed answer but no errorText, the text becomes the string "null"; an
                // unparseable answer puts the raw answer into the message.
                String text = answerMap != null ? String.valueOf(answerMap.get("errorText")) : "Bad server answer: " + answer;
                requestFail(code, text, receiptSku(packet), packet);
            } else {
                requestSuccess(answer, receiptSku(packet), packet);
            }
        }

        @Override
        public void uploadFailed(MRGSMap getParams, String errorText, MRGSMap packet) {
            if (isOwnReceipt(packet)) {
                // Transport failures use error code 1.
                requestFail(1, errorText, receiptSku(packet), packet);
            }
        }
    };

    private boolean isOwnReceipt(MRGSMap packet) {
        Object get = packet.get("GET");
        Object post = packet.get("POST");
        // GET and POST must both be maps, GET.action must be BankCheckReceipt, and POST.billing
        // must equal this billing's name.
        return get instanceof MRGSMap && "BankCheckReceipt".equals(((MRGSMap) get).get("action"))
                && post instanceof MRGSMap && getBillingName().equals(((MRGSMap) post).get("billing"));
    }

    private static String receiptSku(MRGSMap packet) {
        // The sku travels in the GET parameter sq; this is called only after isOwnReceipt has
        // confirmed that GET is a map.
        return (String) ((MRGSMap) packet.get("GET")).get("sq");
    }

    //================================================================================
    // Developer payload: хранится по sku вместе с id пользователя, сделавшего покупку
    //================================================================================

    void putDeveloperPayload(String sku, String payload) {
        try {
            // The record stores the current user id, or an empty string when there is none, and
            // replaces any earlier record for the same sku.
            JSONObject record = new JSONObject()
                    .put("payload", payload)
                    .put("userId", MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
            // apply() writes to disk asynchronously, but the in-memory preferences see the record
            // at once.
            payloads().edit().putString(sku, record.toString()).apply();
        } catch (JSONException e) {
            MRGSLog.error("putDeveloperPayload: " + e);
        }
    }

    /**
     * Payload покупки текущего пользователя.
     */
    Optional<String> getDeveloperPayload(String sku) {
        Optional<String> user = getUserFromDeveloperPayload(sku);
        // Both sides fall back to an empty string, so a payload stored with no user is returned
        // while no user is set, and a different user gets empty.
        if (user.isPresent() && user.get().equals(MRGSUsers.instance().getCurrentUserIdOptional().orElse(""))) {
            return getOriginalDeveloperPayload(sku);
        }
        return Optional.empty();
    }

    /**
     * Payload в том виде, в каком его передала игра, кто бы ни сделал покупку.
     */
    Optional<String> getOriginalDeveloperPayload(String sku) {
        return readPayloadRecord(sku, "payload");
    }

    Optional<String> getUserFromDeveloperPayload(String sku) {
        return readPayloadRecord(sku, "userId");
    }

    private Optional<String> readPayloadRecord(String sku, String key) {
        // A null sku or a missing record gives empty.
        String record = sku != null ? payloads().getString(sku, null) : null;
        if (record == null) {
            return Optional.empty();
        }
        try {
            // A record that lacks the key, or is not valid JSON, is logged and gives empty.
            return Optional.of(new JSONObject(record).getString(key));
        } catch (JSONException e) {
            MRGSLog.error("developer payload of " + sku + ": " + e);
            return Optional.empty();
        }
    }

    private static SharedPreferences payloads() {
        // Needs MRGService's app context to be set.
        return MRGService.getAppContext().getSharedPreferences(PAYLOADS, Context.MODE_PRIVATE);
    }
}
