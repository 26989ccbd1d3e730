/*
 * Decides whether to show the GDPR agreement by comparing the version the user accepted, stored in
 * private SharedPreferences, with the version a VersionHandler gets from the server. init must run
 * first. It keeps the application context, registers the handler with MRGSTransferManager and
 * queues a GDPRVersion GET request. Accepting saves the current server version, then fetches
 * OpenUDIDs asynchronously and sends them in an OpenGDPRRequest. A first-start flag is kept in the
 * same preferences.
 */
package ru.pelraro.mrgservice.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;

public class MRGSGDPRImpl implements MRGSGDPR {
    private static final String TAG = "MRGSGDPR";
    private static final String PREFS_NAME = "mrgsgdpr";
    private static final String AGREED_VERSION_KEY = "AgreedVersion";
    private static final String FIRST_START_KEY = "FirstStart";
    private static final String VERSION_ACTION = "GDPRVersion";

    /**
     * Both fields stay null until init runs, so every other method depends on init having been
     * called.
     */
    private Context context;
    private VersionHandler versionHandler;

    /**
     * Запуск GDPR из MRGService.init: регистрируем VersionHandler и запрашиваем версию соглашения с сервера.
     */
    public void init(@NonNull Context context) {
        this.context = context.getApplicationContext();
        versionHandler = new VersionHandler(this.context);
        MRGSTransferManager.addDelegate(versionHandler);

        final MRGSMap getParams = new MRGSMap();
        getParams.addObject("action", VERSION_ACTION);
        final MRGSMap packet = new MRGSMap();
        packet.addObject("GET", getParams);
        MRGSTransferManager.addToSendingBuffer(packet);
    }

    @Override
    public boolean shouldShowGDPR() {
        final int agreedVersion = getAgreedVersion();
        final int serverVersion = versionHandler.getAgreementVersion();
        MRGSLog.vp(TAG + " shouldShowGDPR agreed: " + agreedVersion + " server: " + serverVersion);
        // The agreement is shown only when the server version is newer than the accepted one. With
        // nothing saved (0) and server 2, this returns true; with 2 and 2, it returns false.
        return agreedVersion < serverVersion;
    }

    @Override
    public void acceptGDPR() {
        acceptGDPR(new OpenGDPRRequest.RequestListener() {
            @Override
            public void onSuccess(boolean success) {
                MRGSLog.vp(TAG + " OpenGDPR request success: " + success);
            }
        });
    }

    /* package */
    void acceptGDPR(@Nullable final OpenGDPRRequest.RequestListener listener) {
        // The version is saved before any network work, so shouldShowGDPR returns false at once
        // for the same server version, whatever the request's outcome.
        saveAgreedVersion(context, versionHandler.getAgreementVersion());
        OpenUDIDHelper.getOpenUDID(new OpenUDIDHelper.CallbackOpenUDID() {
            @Override
            public void result(@NonNull OpenUDID openUDID) {
                final MRGSMap getParams = new MRGSMap();
                getParams.addObject("openUDID", openUDID.googleOpenUDID);
                getParams.addObject("huaweiOpenUDID", openUDID.huaweiOpenUDID);
                // Both ids go out as GET parameters, and the listener given by the caller is
                // handed on to the request.
                new OpenGDPRRequest(listener).execute(getParams);
            }
        });
    }

    boolean isFirstStart() {
        // Defaults to true, so a fresh install counts as a first start until setFirstStart(false)
        // is written.
        return prefs(context).getBoolean(FIRST_START_KEY, true);
    }

    void setFirstStart(boolean firstStart) {
        prefs(context).edit().putBoolean(FIRST_START_KEY, firstStart).apply();
    }

    // принятая версия хранится рядом с флагом первого запуска - в настройках приложения, с которым запущен GDPR
    void saveAgreedVersion(@NonNull Context context, int version) {
        MRGSLog.vp(TAG + " saveAgreedVersion: " + version);
        prefs(this.context).edit().putInt(AGREED_VERSION_KEY, version).apply();
    }

    private int getAgreedVersion() {
        // Returns 0 when nothing is saved, which is below any positive server version.
        return prefs(context).getInt(AGREED_VERSION_KEY, 0);
    }

    private static SharedPreferences prefs(@NonNull Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
