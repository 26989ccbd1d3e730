/*
 * Factories for MRGSError that keep the code and prefix the text with the store's tag, so
 * GoogleBillingError(3, "x") has text "[Google Billing] x", while MRGSBillingError adds no prefix.
 */
package ru.pelraro.mrgservice;

/**
 * Ошибки биллинга: код и текст, с пометкой магазина, от которого пришла ошибка.
 */
public class MRGSBillingError {

    public static MRGSError MRGSBillingError(int code, String text) {
        return new MRGSError(code, text);
    }

    public static MRGSError GoogleBillingError(int code, String text) {
        return new MRGSError(code, "[Google Billing] " + text);
    }

    public static MRGSError HuaweiError(int code, String text) {
        return new MRGSError(code, "[Huawei IAP] " + text);
    }

    public static MRGSError SamsungError(int code, String text) {
        return new MRGSError(code, "[Samsung IAP] " + text);
    }
}
