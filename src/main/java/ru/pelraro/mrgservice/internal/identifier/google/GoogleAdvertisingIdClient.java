/*
 * Points the inherited advertising-id service client at Google Play Services by passing four fixed
 * strings to its constructor; every other behaviour is inherited.
 */
package ru.pelraro.mrgservice.internal.identifier.google;

import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdServiceClient;

/*
    Рекламный идентификатор Google: сервис Google Play Services
 */
public class GoogleAdvertisingIdClient extends AdvertisingIdServiceClient {
    public GoogleAdvertisingIdClient() {
        super("com.google.android.gms", "com.google.android.gms.ads.identifier.service.START",
                "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService",
                "Google Play Services advertising id service");
    }
}
