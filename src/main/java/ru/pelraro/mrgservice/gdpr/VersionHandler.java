/*
 * Keeps the server-announced user agreement version and its date, caching each in memory and
 * persisting it to the private "mrgsgdpr" SharedPreferences file. As a transfer delegate,
 * uploadFinished parses the response. It raises the stored version only when the server sends one
 * at least as large as the current one, then stores the date that came with it. Reads go through
 * getAgreementVersion and getGDPRTime, which load from preferences on first use and return the
 * cached value afterwards. On a first start, for a user who has accepted an agreement before, the
 * current version is accepted automatically through the GDPR implementation.
 */
package ru.pelraro.mrgservice.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.utils.optional.Optional;

/** Handle user agreement version */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class VersionHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    /**
     * Fallback version returned when nothing has been saved yet; before any save it is also the
     * floor a server version must reach to replace the stored one.
     */
    public static final int CURRENT_AGREEMENT_DEFAULT_VERSION = 1591736400;
    /**
     * Fallback date returned by getGDPRTime when none has been saved.
     */
    public static final int CURRENT_AGREEMENT_TIME = 0;

    private final static String PREFS_NAME = "mrgsgdpr";
    private final static String VERSION_KEY = "ServerVersion";
    private final static String TIME_KEY = "ServerTime";

    @NonNull
    private final Context context;

    /**
     * Empty until the first read or save; once filled it shadows the preference value, so writes
     * must go through saveNewAgreementVersion to keep both in step.
     */
    private Optional<Integer> optionalAgreementVersion = Optional.empty();
    private Optional<Integer> optionalAgreementTime = Optional.empty();

    public VersionHandler(@NonNull Context context) {
        this.context = context;
    }

    /** @return Current user agreement version on current server */
    public int getAgreementVersion() {
        // Preferences are read only on the first call; later calls return the cached value without
        // touching storage.
        if (!optionalAgreementVersion.isPresent()) {
            optionalAgreementVersion = Optional.of(loadAgreementVersion());
        }
        return optionalAgreementVersion.get();
    }

    void saveNewAgreementVersion(int newAgreementVersion) {
        MRGSLog.vp("GDPRVersionHandler newAgreementVersion: " + newAgreementVersion);
        // The cache is set before the write, so getAgreementVersion sees the new value at once
        // even though apply() persists to disk asynchronously.
        optionalAgreementVersion = Optional.of(newAgreementVersion);
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(VERSION_KEY, newAgreementVersion);
        editor.apply();
    }

    void saveGDPRTime(int newAgreementTime) {
        MRGSLog.vp("GDPRVersionHandler newAgreementTime: " + newAgreementTime);
        // The cache is replaced only if it was already loaded; otherwise the next getGDPRTime
        // loads the value, and apply() has already updated the in-memory preferences by then.
        if (optionalAgreementTime.isPresent()) {
            optionalAgreementTime = Optional.of(newAgreementTime);
        }
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(TIME_KEY, newAgreementTime);
        editor.apply();
    }

    int getGDPRTime() {
        if (!optionalAgreementTime.isPresent()) {
            optionalAgreementTime = Optional.of(loadAgreementTime());
        }
        return optionalAgreementTime.get();
    }

    private int loadAgreementVersion() {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final int agreementVersion = prefs.getInt(VERSION_KEY, CURRENT_AGREEMENT_DEFAULT_VERSION);
        MRGSLog.vp("GDPRVersionHandler loadAgreementVersion: " + agreementVersion);
        return agreementVersion;
    }

    private int loadAgreementTime() {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final int agreementTime = prefs.getInt(TIME_KEY, CURRENT_AGREEMENT_TIME);
        MRGSLog.vp("GDPRVersionHandler loadAgreementTime: " + agreementTime);
        return agreementTime;
    }

    @Override
    public void uploadFinished(String action, MRGSMap params) {
        // The action string itself is parsed as JSON; a response that is not JSON or has no
        // "action" key is ignored.
        final MRGSMap jsonMap = MRGSJson.mapWithString(action);
        if (jsonMap == null || jsonMap.valueForKey("action") == null) return;

        // Проверка на уведомление о новой версии соглашения
        if (jsonMap.containsKey("gdprVersion")) {
            final Object gdprVersion = jsonMap.get("gdprVersion");
            MRGSLog.vp("GDPRVersionHandler got gdprVersion: " + gdprVersion);
            // The current version is the baseline, so a gdprVersion that is neither String nor
            // Integer leaves newGDPRVersion unchanged.
            final int oldGDPRVersion = getAgreementVersion();
            int newGDPRVersion = oldGDPRVersion;
            if (gdprVersion instanceof String) {
                // A non-numeric string makes parseInt throw NumberFormatException out of this
                // callback.
                newGDPRVersion = Integer.parseInt((String) gdprVersion);
            } else if (gdprVersion instanceof Integer) {
                newGDPRVersion = (int) gdprVersion;
            }
            // Equal values are saved too, so a repeated version still refreshes the date; e.g.
            // stored 5 and server 5 saves and updates the time, while server 4 changes nothing.
            if (newGDPRVersion >= oldGDPRVersion) {
                saveNewAgreementVersion(newGDPRVersion);
                updateAgreementTime(jsonMap);
            }

            // Проверка на автоматическое принятие новой версии соглашения при первом запуске приложения.
            final MRGSGDPRImpl mrgsgdpr = (MRGSGDPRImpl) MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
            // This runs whether or not the version was raised and accepts whatever
            // getAgreementVersion now returns; clearing the first-start flag afterwards keeps
            // later responses from accepting again.
            if (mrgsgdpr.isFirstStart() && mrgsgdpr.hasUserAcceptedAgreementAtLeastOnce(context)) {
                MRGSLog.vp("GDPRVersionHandler first run, auto accept new version: " + newGDPRVersion);
                // Принять текущее соглашение.
                mrgsgdpr.saveAgreedVersion(context, getAgreementVersion());
                // Обновить статус о первом запуске.
                mrgsgdpr.setFirstStart(false);
            }
        }
    }

    /**
     * Called only after a version was saved, so the date follows the version it belongs to;
     * without a "gdprDate" key the stored date is kept.
     */
    private void updateAgreementTime(@NonNull MRGSMap jsonMap) {
        if (jsonMap.containsKey("gdprDate")) {
            final Object gdprTime = jsonMap.get("gdprDate");
            MRGSLog.vp("GDPRVersionHandler got gdprTime: " + gdprTime);
            // A gdprDate that is neither String nor Integer stores 0; a non-numeric string throws
            // from parseInt.
            int newGDPRTime = 0;
            if (gdprTime instanceof String) {
                newGDPRTime = Integer.parseInt((String) gdprTime);
            } else if (gdprTime instanceof Integer) {
                newGDPRTime = (int) gdprTime;
            }
            saveGDPRTime(newGDPRTime);
        }
    }

    /**
     * Failed uploads change neither the stored version nor the date.
     */
    @Override
    public void uploadFailed(MRGSMap params, String httpResponse, MRGSMap userInfo) {
    }
}
