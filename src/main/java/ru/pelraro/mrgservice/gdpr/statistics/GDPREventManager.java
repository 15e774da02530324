/*
 * Builds agreement events for opening and for accepting the user agreement, and hands them to an
 * EventSender. Events that are not sent stay in an EventStorage so they can be retried. Each event
 * carries the agreement version from the shared VersionHandler and a GDPR hash, falling back to a
 * newly generated id when no hash is cached. The accept path waits for the asynchronous OpenUDID
 * lookup, so its event is built and sent inside that callback. sendEvent ties delivery to storage:
 * success removes the event, failure writes it, and resendUnsentEvents replays everything stored.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSIDCache;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.gdpr.OpenUDID;
import ru.pelraro.mrgservice.gdpr.OpenUDIDHelper;
import ru.pelraro.mrgservice.gdpr.VersionHandler;
import ru.pelraro.mrgservice.gdpr.statistics.events.AcceptedAgreementEvent;
import ru.pelraro.mrgservice.gdpr.statistics.events.Event;
import ru.pelraro.mrgservice.gdpr.statistics.events.OpenAgreementEvent;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GDPREventManager implements EventManager {
    private static final String TAG = "MRGSGDPR.EventManager";
    private static final String UNKNOWN_APPLICATION = "Unknown MRGS Application";

    private final EventSender eventSender;
    private final EventStorage storage;
    private final VersionHandler versionHandler;

    public GDPREventManager(@NonNull VersionHandler versionHandler) {
        // The public constructor takes the application context from MRGService; the test
        // constructor lets a sender and a storage be injected.
        this(new EventSender(), new EventStorage(MRGService.getAppContext()), versionHandler);
    }

    @VisibleForTesting
    GDPREventManager(@NonNull EventSender eventSender,
                     @NonNull EventStorage storage,
                     @NonNull VersionHandler versionHandler) {
        this.eventSender = eventSender;
        this.storage = storage;
        this.versionHandler = versionHandler;
    }

    @Override
    public void sendOpenAgreementEvent(@NonNull String appId) {
        // generateUniqueId is evaluated on every call, because Java evaluates the orElse argument
        // eagerly, but its result is used only when no hash is cached.
        String hash = MRGSIDCache.getGDPRHash().orElse(MRGS.generateUniqueId());

        Event event = OpenAgreementEvent.builder()
                .withAppId(appId)
                .withAgreementVersion(versionHandler.getAgreementVersion())
                .withHash(hash)
                .build();

        Log.v(TAG, "sendOpenAgreement: " + event);

        sendEvent(event);
    }

    @Override
    public void sendAcceptAgreementEvent(final @NonNull String appId,
                                         final boolean isFromDialog,
                                         final @NonNull String country,
                                         final boolean withAdvertising) {

        OpenUDIDHelper.getOpenUDID(new OpenUDIDHelper.CallbackOpenUDID() {

            @Override
            public void result(@NonNull OpenUDID openUDID) {

                // The Google id is preferred, the Huawei id is used only when the Google one is
                // empty, and oId stays empty when both are.
                String oId = "";
                if (MRGSStringUtils.isNotEmpty(openUDID.googleOpenUDID)) {
                    oId = openUDID.googleOpenUDID;

                }
                if (MRGSStringUtils.isEmpty(oId) && MRGSStringUtils.isNotEmpty(openUDID.huaweiOpenUDID)) {
                    oId = openUDID.huaweiOpenUDID;
                }
                String hash = MRGSIDCache.getGDPRHash().orElse(MRGS.generateUniqueId());
                String applicationName = MRGSApplication.instance().getApplicationBundleName();
                // The fallback name is used only for the user agent field; the app name field
                // takes the bundle name as returned.
                applicationName = MRGSStringUtils.isEmpty(applicationName) ? UNKNOWN_APPLICATION : applicationName;

                // Build accept agreement event.
                final Event event = AcceptedAgreementEvent.builder()
                        .withAppId(appId)
                        .withAppName(MRGSApplication.instance().getApplicationBundleName())
                        .withAppVersion(MRGSApplication.instance().getApplicationVersion())
                        .withAgreementVersion(versionHandler.getAgreementVersion())
                        .withCounty(country)
                        .withDialog(isFromDialog ? 1 : 0)
                        .withHash(hash)
                        .withLanguage(Locale.getDefault().getLanguage())
                        .withSendEmail(withAdvertising ? 1 : 0)
                        .withTime(MRGS.timeUnix())
                        .withIdfa(oId)
                        .withOpenUdid(openUDID.googleOpenUDID)
                        .withOpenUdidHuawei(openUDID.huaweiOpenUDID)
                        .withUserAgent(applicationName)
                        .build();

                Log.v(TAG, "sendUserAcceptedAgreement: " + event);

                sendEvent(event);
            }
        });
    }

    @Override
    public void resendUnsentEvents() {
        // Each stored event is sent again; sendEvent removes successes from storage and writes
        // failures again, so they wait for the next resend.
        List<Event> events = storage.read();

        for(Event event : events) {
            sendEvent(event);
        }
    }

    private void sendEvent(final @NonNull Event event) {
        // The callback result decides storage: true removes the event and false writes it, so an
        // event stays stored until a send succeeds.
        eventSender.sendEvent(event, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isSent) {
                if(isSent) {
                    storage.remove(event);
                } else {
                    storage.write(event);
                }
            }
        });
    }
}
