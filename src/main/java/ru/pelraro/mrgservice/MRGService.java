/*
 * Starts the MRGS services from an Activity and tracks app state. init stores the application
 * context, reads the asset settings, and then sets up the server host, myTracker, the notification
 * center, one store billing chosen by the billing option, and GDPR, in that order. A lifecycle
 * callback, registered once per Application, keeps the current activity and the active flag up to
 * date and passes resume and pause to the chosen billing. The state sits in static fields and one
 * instance shared by the whole process.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mrgservice.gdpr.MRGSGDPRImpl;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGService {
    private static final MRGService instance = new MRGService();

    /**
     * The static fields are set by init and stay null until then, and the getters return them as
     * they are.
     */
    private static Context appContext;
    private static MRGSHost host;
    private static Application lifecycleApplication;
    private static MRGSBilling billing;

    private volatile Activity currentActivity;
    public volatile boolean _isAppActive;

    /**
     * Адреса сервера MRGS, из опции host.
     */
    public static class MRGSHost {
        private final String host;

        MRGSHost(String host) {
            // Adds a trailing slash when it is missing, so "a/b" becomes "a/b/" and getGDPR gives
            // "a/b/gdpr".
            this.host = host.endsWith("/") ? host : host + "/";
        }

        public String getAPI() {
            return host;
        }

        public String getGDPR() {
            return host + "gdpr";
        }
    }

    public static MRGService instance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static MRGSHost getMRGSHost() {
        return host;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Запуск MRGService; Unity вызывает его с UnityPlayer.currentActivity.
     */
    public static void init(Activity activity) {
        MRGSLog.function();
        final Application application = activity.getApplication();
        appContext = application;
        instance.currentActivity = activity;
        instance._isAppActive = true;
        // Registers the callbacks only when this application differs from the one registered last,
        // so a repeated init does not add a second set of callbacks.
        if (lifecycleApplication != application) {
            application.registerActivityLifecycleCallbacks(instance.lifecycleCallbacks);
            lifecycleApplication = application;
        }

        final MRGSSettings settings = new MRGSSettings();
        settings.readSettingFile(application);
        final Bundle options = settings.getOptions();
        final String hostOption = options.getString("host");
        // A missing or empty host option leaves getMRGSHost returning null.
        host = MRGSStringUtils.isEmpty(hostOption) ? null : new MRGSHost(hostOption);
        if (!MRGSStringUtils.isEmpty(options.getString("myTrackerKey"))) {
            MRGSMyTracker.init(options.getString("myTrackerKey"), application);
        }
        MRGSNotificationCenterImpl.initialize();

        // биллинг магазина из опции billing
        billing = null;
        // billing was reset just before this, so a missing option (the empty-string default) or an
        // unknown one matches no case and leaves billing null. Each case initializes that store's
        // instance before assigning it.
        switch (options.getString("billing", "")) {
            case MRGSGoogleBillingV2.NAME:
                MRGSGoogleBillingV2.instance().init(application);
                billing = MRGSGoogleBillingV2.instance();
                break;
            case MRGSSamsungIAP.NAME:
                MRGSSamsungIAP.instance().init(application, options.getString("samsungMode", ""));
                billing = MRGSSamsungIAP.instance();
                break;
            case MRGSHuaweiBilling.NAME:
                MRGSHuaweiBilling.instance().init(application);
                billing = MRGSHuaweiBilling.instance();
                break;
        }
        if (billing != null) {
            // The chosen billing's receiptAnswers is added as a delegate of MRGSTransferManager,
            // and without a billing nothing is added.
            MRGSTransferManager.addDelegate(billing.receiptAnswers);
        }
        // GDPR: версия соглашения с сервера
        ((MRGSGDPRImpl) MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR()).init(application);
    }

    /**
     * Created with the instance and registered in init. Only the resumed, paused and destroyed
     * callbacks do any work.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Each resumed activity becomes the current one, so after a screen switch
            // getCurrentActivity returns the newest activity.
            currentActivity = activity;
            _isAppActive = true;
            if (billing != null) {
                billing.onResume();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Pausing only clears the flag and keeps currentActivity, so the paused activity is
            // still returned by getCurrentActivity.
            _isAppActive = false;
            if (billing != null) {
                billing.onPause();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Clears the reference only when the destroyed activity is the current one, so
            // destroying an older activity after a newer one has resumed keeps the newer one.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    };
}
