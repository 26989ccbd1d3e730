/*
 * Keeps the GDPR agreement version and agreement time received from the server. Each value is
 * cached in memory on first read, and both are persisted in the mrgsgdpr SharedPreferences. As a
 * transfer-manager delegate, it parses a server reply and stores the gdprDate and gdprVersion
 * fields it finds. When the GDPR implementation reports a first start, it marks the received
 * version as already agreed. Reads fall back to fixed defaults when nothing has been stored.
 */
package ru.pelraro.mrgservice.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class VersionHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    public static final int CURRENT_AGREEMENT_DEFAULT_VERSION = 1591736400;
    public static final int CURRENT_AGREEMENT_TIME = 0;
    private static final String VERSION_KEY = "ServerVersion";
    private static final String TIME_KEY = "ServerTime";
    private static final String PREFS_NAME = "mrgsgdpr";
    private final Context context;
    /**
     * Empty until the first getAgreementVersion call or a saveNewAgreementVersion; after that the
     * getter no longer reads preferences.
     */
    private Optional<Integer> optionalAgreementVersion = Optional.empty();
    /**
     * Filled only by getGDPRTime. saveGDPRTime updates it only when it is already filled;
     * otherwise the next read loads the saved value from preferences, so both paths return the
     * latest time.
     */
    private Optional<Integer> optionalAgreementTime = Optional.empty();

    public VersionHandler(Context context) {
        this.context = context;
    }

    /**
     * метод, позволяющий получить текущую версию соглашения, получаемый с сервера.
     * */
    /* package */
    int getAgreementVersion() {
        if (!optionalAgreementVersion.isPresent()) {
            optionalAgreementVersion = Optional.of(loadAgreementVersion());
        }
        return optionalAgreementVersion.get();
    }

    void saveNewAgreementVersion(int newAgreementVersion) {
        MRGSLog.vp("GDPRVersionHandler newAgreementVersion: " + newAgreementVersion);
        // The cache is set before the asynchronous apply, so getAgreementVersion sees the new
        // value at once even while the disk write is pending.
        optionalAgreementVersion = Optional.of(newAgreementVersion);
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE).edit();
        editor.putInt(VERSION_KEY, newAgreementVersion);
        editor.apply();
    }

    /* package */
    void saveGDPRTime(int newAgreementTime) {
        MRGSLog.vp("GDPRVersionHandler newAgreementTime: " + newAgreementTime);

        if (optionalAgreementTime.isPresent()) {
            optionalAgreementTime = Optional.of(newAgreementTime);
        }
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE).edit();
        editor.putInt(TIME_KEY, newAgreementTime);
        editor.apply();
    }

    int getGDPRTime() {
        if (!optionalAgreementTime.isPresent()) {
            optionalAgreementTime = Optional.of(loadAgreementTime());
        }
        return optionalAgreementTime.get();
    }
    //загрузка версии соглашения
    private int loadAgreementVersion() {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        // With nothing stored yet, the version is CURRENT_AGREEMENT_DEFAULT_VERSION.
        final int version = prefs.getInt(VERSION_KEY, CURRENT_AGREEMENT_DEFAULT_VERSION);
        MRGSLog.vp("GDPRVersionHandler loadAgreementVersion: " + version);
        return version;
    }

    private int loadAgreementTime() {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        // With nothing stored yet, the time is CURRENT_AGREEMENT_TIME, which is zero.
        final int time = prefs.getInt(TIME_KEY, CURRENT_AGREEMENT_TIME);
        MRGSLog.vp("GDPRVersionHandler loadAgreementTime: " + time);
        return time;
    }

    @Override
    public void uploadFinished(String data, MRGSMap getParams) {
        MRGSMap dataMap = MRGSJson.mapWithString(data);
        if (dataMap != null) {
            // Replies without an action field, or that do not parse into a map, change nothing.
            if (dataMap.valueForKey("action") == null) {
                return;
            }
            if (dataMap.containsKey("gdprDate")) {
                Object newAgreementTime = dataMap.get("gdprDate");
                MRGSLog.vp("GDPRVersionHandler got gdprTime: " + newAgreementTime);

                // A gdprDate that is neither a String nor an Integer is stored as 0; a string such
                // as "120" is parsed to 120.
                int value = 0;
                if (newAgreementTime instanceof String) {
                    value = Integer.parseInt((String) newAgreementTime);
                } else if (newAgreementTime instanceof Integer) {
                    value = (int) newAgreementTime;
                }
                saveGDPRTime(value);
            }
            
            if (dataMap.containsKey("gdprVersion")) {
                Object newAgreementVersion = dataMap.get("gdprVersion");
                MRGSLog.vp("GDPRVersionHandler got gdprVersion: " + newAgreementVersion);
                // Starts from the current version, so a value of another type keeps it and nothing
                // is written. For example, with nothing stored yet and the server sending "5", the
                // version becomes 5 and is saved and cached.
                int agreementVersion = getAgreementVersion();
                if (newAgreementVersion instanceof String) {
                    agreementVersion = Integer.parseInt((String) newAgreementVersion);
                } else if (newAgreementVersion instanceof Integer) {
                    agreementVersion = (int) newAgreementVersion;
                }

                if (agreementVersion != getAgreementVersion()) {
                    saveNewAgreementVersion(agreementVersion);
                }
                
                // Если гдпр запущен первый раз, то сохраненной версии соглашения не было.
                // Тогда при получении версии с сервера считаем, что пользователь уже принял эту версию,
                // а т.к. новой версии не существует, то просто автоматически сохраняем
                // проинфомированность (сиречь acceptGDPR на данной версии)
                final MRGSGDPRImpl instance = (MRGSGDPRImpl) MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
                // Runs whenever gdprVersion is present, even if the version did not change. On a
                // first start it records the received version as agreed and then clears the
                // first-start flag.
                if (instance.isFirstStart()) {
                    MRGSLog.vp("GDPRVersionHandler first run, auto accept new version: "
                            + agreementVersion);
                    instance.saveAgreedVersion(context, agreementVersion);
                    instance.setFirstStart(false);
                }
            }
        }
    }

    /**
     * Failed uploads leave the stored version and time untouched.
     */
    @Override
    public void uploadFailed(MRGSMap getParams, String type, MRGSMap userData) {
    }
}
