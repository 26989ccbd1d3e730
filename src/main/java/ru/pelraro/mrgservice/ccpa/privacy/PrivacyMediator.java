/*
 * Builds, at construction, the list of privacy wrappers for the ad and analytics SDKs present in
 * the app, then passes each data-sharing choice to every wrapper in that list. The IronSource
 * wrapper is checked first. When its SDK is present, a network is skipped if an IronSource adapter
 * class for it is on the classpath, so that network is reached through IronSource instead.
 * MyTarget is always considered on its own. The list may end up empty, and the two share methods
 * then do nothing.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSReflection;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PrivacyMediator {
    private static final String TAG = "PrivacyMediator";

    /**
     * Filled only by the constructor, with IronSource first and then the others in enum
     * declaration order, which is the order the share calls reach the SDKs.
     */
    private List<PrivacyLibrary> privacies;

    public PrivacyMediator(@NonNull Activity activity) {
        this.privacies = new ArrayList<>();

        PrivacyLibrary ironSourcePrivacy = new IronSourcePrivacy(activity);
        if (ironSourcePrivacy.isLibraryExists()) {
            privacies.add(ironSourcePrivacy);
        }

        prepareOtherPrivacyLibs(activity, ironSourcePrivacy.isLibraryExists());
    }

    private void prepareOtherPrivacyLibs(@NonNull Activity activity, boolean isIronSourcePrivacyCreated) {
        // Пробегаемся по всем существующим адаптерам
        for (Adapters adapter : Adapters.values()) {
            // MyTarget skips the IronSource adapter check, so it gets its own wrapper whenever its
            // SDK is present, even if IronSource also mediates it.
            if (adapter == Adapters.MY_TARGET) {
                PrivacyLibrary privacy = createPrivacyLib(adapter.privacyClass, activity);
                if (privacy != null && privacy.isLibraryExists()) {
                    this.privacies.add(privacy);
                }
                continue;
            }
            // The adapter lookup runs only when IronSource is present, because of the
            // short-circuit; without IronSource every network that is found gets its own wrapper.
            if (isIronSourcePrivacyCreated && isIronSourceAdapterExists(adapter.name)) {
                // Если IronSourcePrivacy создан, проверяем, есть ли у IronSource адаптер для
                // проверяемого адаптера (например AdMob), если адаптер найден, то вызов методов для
                // AdMob будет произведен из IronSource
                MRGSLog.vp(TAG + " skip creation PrivacyLibrary " + adapter.privacyClass.getName());
                continue;
            }
            PrivacyLibrary privacy = createPrivacyLib(adapter.privacyClass, activity);
            // Null means reflection failed, and createPrivacyLib has already logged it.
            if (privacy == null) {
                continue;
            }
            if (privacy.isLibraryExists()) {
                this.privacies.add(privacy);
            } else {
                MRGSLog.vp(TAG + " " + adapter.name + " not found");
            }
        }
    }

    @Nullable
    private PrivacyLibrary createPrivacyLib(@NonNull Class<? extends BasePrivacy> privacyClass,
                                            @NonNull Activity activity) {
        PrivacyLibrary privacy = null;
        try {
            // Each wrapper class listed in Adapters must declare a constructor taking an Activity;
            // a missing or throwing constructor is logged and yields null instead of stopping the
            // loop.
            privacy = privacyClass.getDeclaredConstructor(Activity.class)
                .newInstance(activity);
            MRGSLog.vp(TAG + " PrivacyLibrary CREATED: " + privacyClass.getName());
        } catch (Exception e) {
            MRGSLog.error(TAG, e);
        }
        return privacy;
    }

    private boolean isIronSourceAdapterExists(@NonNull String adapterName) {
        // Builds the class name from the enum name, e.g. AdMob gives
        // com.ironsource.adapters.admob.AdMobAdapter; the package part is lowercased with the
        // English locale so the device locale cannot change its letters.
        String adapterClassName = "com.ironsource.adapters." +
            adapterName.toLowerCase(Locale.ENGLISH) +
            "." + adapterName +
            "Adapter";
        boolean isExists = MRGSReflection.isClassExists(adapterClassName);
        MRGSLog.vp(TAG + " IronSourceAdapter "  + (isExists ? " FOUND: " : " NOT FOUND: ") + adapterClassName);
        return isExists;
    }

    public void allowShareData() {
        MRGSLog.function();
        for (PrivacyLibrary privacy : this.privacies) {
            privacy.allowShareData();
        }
    }

    public void preventShareData() {
        MRGSLog.function();
        for (PrivacyLibrary privacy : this.privacies) {
            privacy.preventShareData();
        }
    }

    /**
     * Pairs the network name used in the adapter lookup and in logs with the wrapper class to
     * create. The name's case matters because it goes into the class name verbatim.
     */
    private enum Adapters {
        AD_MOB("AdMob", AdMobilePrivacy.class),
        APP_LOVIN("AppLovin", AppLovinPrivacy.class),
        APPS_FLYER("AppsFlyer", AppsFlyerPrivacy.class),
        CHARTBOOST("Chartboost", ChartboostPrivacy.class),
        FACEBOOK("Facebook", FacebookPrivacy.class),
        FIREBASE_ANALYTICS("FirebaseAnalytics", FirebaseAnalyticsPrivacy.class),
        FLURRY("Flurry", FlurryPrivacy.class),
        FYBER("Fyber", FyberPrivacy.class),
        MINTEGRAL("Mintegral", MintegralPrivacy.class),
        MY_TARGET("MyTarget", MyTargetPrivacy.class),
        TAPJOY("Tapjoy", TapJoyPrivacy.class),
        UNITY_ADS("UnityAds", UnityAdsPrivacy.class),
        VUNGLE("Vungle", VunglePrivacy.class);

        String name;
        Class<? extends BasePrivacy> privacyClass;

        Adapters(@NonNull String name, @NonNull Class<? extends BasePrivacy> privacyClass) {
            this.name = name;
            this.privacyClass = privacyClass;
        }
    }
}
