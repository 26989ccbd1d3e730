/*
 * Points the inherited advertising-id service client at the HMS Core open device id service
 * through four fixed strings; the class adds no behaviour of its own.
 */
package ru.pelraro.mrgservice.internal.identifier.huawei;

import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdServiceClient;

/*
    Рекламный идентификатор Huawei (OAID): сервис HMS Core
 */
public class HuaweiAdvertisingIdClient extends AdvertisingIdServiceClient {
    public HuaweiAdvertisingIdClient() {
        super("com.huawei.hwid", "com.uodis.opendevice.OPENIDS_SERVICE",
                "com.uodis.opendevice.aidl.OpenDeviceIdentifierService", "HMS Core OAID service");
    }
}
