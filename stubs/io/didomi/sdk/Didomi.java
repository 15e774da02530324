// Stand-in for the Didomi consent SDK (io.didomi.sdk), which no registry serves: keeps the user's choices on the notice and answers the consent queries from them.
package io.didomi.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.Event;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.HidePreferencesEvent;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.events.ShowPreferencesEvent;
import io.didomi.sdk.functionalinterfaces.DidomiCallable;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;
import io.didomi.sdk.models.CurrentUserStatus;
import io.didomi.sdk.models.UserStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The notice asks for the purposes and vendors below. Consent is required where the device's
 * country is in the EEA or the UK (the TCF countries). Events reach the listeners on the main
 * thread; the SDK is ready on the main thread's next turn after initialize.
 */
public class Didomi {
    private static final List<String> PURPOSES = Arrays.asList("cookies", "create_ads_profile", "select_personalized_ads",
            "measure_ad_performance");
    private static final List<String> VENDORS = Arrays.asList("google", "appsflyer");
    private static final List<String> TCF_COUNTRIES = Arrays.asList("AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES",
            "FI", "FR", "GR", "HR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK",
            "GB", "IS", "LI", "NO");
    private static final Didomi instance = new Didomi();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<DidomiEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DidomiCallable> onReady = new CopyOnWriteArrayList<>();
    private volatile boolean initializing;
    private volatile boolean ready;
    private volatile boolean noticeVisible;
    private volatile boolean preferencesVisible;
    /** Null until the user made a choice. */
    private volatile Boolean agreed;

    public static Didomi getInstance() {
        return instance;
    }

    public void initialize(Application application, DidomiInitializeParameters parameters) {
        if (parameters.apiKey == null || parameters.apiKey.isEmpty()) {
            throw new IllegalArgumentException("apiKey is required");
        }
        if (ready || initializing) {
            return;
        }
        initializing = true;
        main.post(() -> {
            ready = true;
            initializing = false;
            fire(new ReadyEvent());
            for (DidomiCallable callable : onReady) {
                onReady.remove(callable);
                run(callable);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void onReady(DidomiCallable callable) {
        if (ready) {
            run(callable);
        } else {
            onReady.add(callable);
        }
    }

    public void addEventListener(DidomiEventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(DidomiEventListener listener) {
        listeners.remove(listener);
    }

    public boolean isConsentRequired() {
        requireReady();
        return TCF_COUNTRIES.contains(Locale.getDefault().getCountry());
    }

    public boolean shouldUserStatusBeCollected() {
        return isConsentRequired() && agreed == null;
    }

    /** Shows the notice when the user's choice is still to be collected. */
    public void setupUI(FragmentActivity activity) {
        onReady(() -> {
            if (shouldUserStatusBeCollected() && !noticeVisible) {
                noticeVisible = true;
                fire(new ShowNoticeEvent());
            }
        });
    }

    public void showPreferences(FragmentActivity activity, String view) {
        requireReady();
        preferencesVisible = true;
        fire(new ShowPreferencesEvent());
    }

    public boolean isNoticeVisible() {
        return noticeVisible;
    }

    public boolean isPreferencesVisible() {
        return preferencesVisible;
    }

    /** The notice's "Agree" button. */
    public boolean setUserAgreeToAll() {
        return choose(true);
    }

    /** The notice's "Disagree" button. */
    public boolean setUserDisagreeToAll() {
        return choose(false);
    }

    public UserStatus getUserStatus() {
        requireReady();
        Boolean choice = agreed;
        Set<String> purposes = new HashSet<>(PURPOSES);
        Set<String> vendors = new HashSet<>(VENDORS);
        return new UserStatus(
                new UserStatus.Purposes(ids(choice, purposes), ids(choice, purposes)),
                new UserStatus.Vendors(ids(choice, vendors), ids(choice, vendors)));
    }

    public CurrentUserStatus getCurrentUserStatus() {
        requireReady();
        boolean choice = Boolean.TRUE.equals(agreed);
        Map<String, Boolean> purposes = new LinkedHashMap<>();
        for (String purpose : PURPOSES) {
            purposes.put(purpose, choice);
        }
        Map<String, Boolean> vendors = new LinkedHashMap<>();
        for (String vendor : VENDORS) {
            vendors.put(vendor, choice);
        }
        return new CurrentUserStatus(purposes, vendors);
    }

    /** Forgets the user's choice. */
    public void reset() {
        agreed = null;
    }

    private boolean choose(boolean agree) {
        requireReady();
        boolean changed = !Boolean.valueOf(agree).equals(agreed);
        agreed = agree;
        if (changed) {
            fire(new ConsentChangedEvent());
        }
        if (noticeVisible) {
            noticeVisible = false;
            fire(new HideNoticeEvent());
        }
        if (preferencesVisible) {
            preferencesVisible = false;
            fire(new HidePreferencesEvent());
        }
        return changed;
    }

    private static UserStatus.Ids ids(Boolean choice, Set<String> all) {
        Set<String> none = Collections.emptySet();
        if (choice == null) {
            return new UserStatus.Ids(none, none);
        }
        return choice ? new UserStatus.Ids(all, none) : new UserStatus.Ids(none, all);
    }

    private void requireReady() {
        if (!ready) {
            throw new IllegalStateException("Didomi SDK is not ready");
        }
    }

    private void fire(Event event) {
        Runnable deliver = () -> {
            for (DidomiEventListener listener : listeners) {
                listener.onEvent(event);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            main.post(deliver);
        }
    }

    private static void run(DidomiCallable callable) {
        try {
            callable.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
