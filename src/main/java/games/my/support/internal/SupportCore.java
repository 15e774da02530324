package games.my.support.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import games.my.support.MGException;
import games.my.support.MGSupport;
import games.my.support.MGSupportParams;
import games.my.support.MGSupportWidgetConfig;
import games.my.support.function.Consumer;
import games.my.support.internal.ui.support.v2.SupportActivity;
import games.my.support.provider.MGProvider;
import games.my.support.provider.MGWidgetCredentialProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The support core: opens the widget site in its screen (signed in with the widget credential of
 * the registered provider) and keeps the user's unread ticket count while the widget is closed.
 */
public final class SupportCore extends MGSupport {
    private static final String TAG = "Core";

    public volatile boolean isWidgetOpen;
    private volatile Context context;
    private volatile String projectId;
    private volatile MGSupportParams params;
    private volatile String userId;
    private volatile int unreadTickets;
    private volatile OnUnreadTicketsChangedListener unreadListener;
    private final List<MGProvider<?>> providers = new CopyOnWriteArrayList<>();
    private volatile TicketsTracker tracker;

    @Override
    public void initialize(Context context, String projectId) {
        initialize(context, projectId, new MGSupportParams());
    }

    @Override
    public void initialize(Context context, String projectId, MGSupportParams params) {
        Preconditions.INSTANCE.requireNonEmpty(projectId);
        this.projectId = projectId;
        this.params = params != null ? params : new MGSupportParams();
        this.context = context.getApplicationContext();
        if (tracker != null) {
            tracker.stop();
        }
        tracker = new TicketsTracker(this, this.params.host, projectId,
                "wss://" + this.params.host + "/connection/websocket");
        ((ActivityLifecycleTracker) ActivityTrackerHolder.getInstance()).uiController = new ActivityLifecycleLogger(this);
        Logger.log(TAG, () -> "initialized for project " + projectId + " on " + this.params.host);
        syncControllerUserId();
    }

    @Override
    public boolean isInitialized() {
        return context != null;
    }

    @Override
    public void show(Activity activity) {
        show(activity, new MGSupportWidgetConfig(), null);
    }

    @Override
    public void show(Activity activity, MGSupportWidgetConfig config) {
        show(activity, config, null);
    }

    @Override
    public void show(Activity activity, Consumer<MGException> onClosed) {
        show(activity, new MGSupportWidgetConfig(), onClosed);
    }

    /**
     * Without an auth code in the config the widget provider is asked for one; the widget opens
     * signed out when there is none.
     */
    @Override
    public void show(Activity activity, MGSupportWidgetConfig config, Consumer<MGException> onClosed) {
        final MGSupportWidgetConfig widgetConfig = config != null ? config : new MGSupportWidgetConfig();
        final ShowClosedListener closed = new ShowClosedListener(this, onClosed);
        if (!isInitialized()) {
            closed.onError(new MGException(1, "MGSupport isn't initialized."));
            return;
        }
        isWidgetOpen = true;
        syncControllerUserId();
        final MGWidgetCredentialProvider provider = findProvider(MGWidgetCredentialProvider.class);
        if (widgetConfig.getAuthCode() != null || provider == null) {
            open(activity, widgetConfig, widgetConfig.getAuthCode(), closed);
        } else {
            provider.onRequested(credential -> ThreadUtils.runOnMainThread(() ->
                    open(activity, widgetConfig, credential != null ? credential.getOauthCode() : null, closed)));
        }
    }

    private void open(Activity activity, MGSupportWidgetConfig config, String authCode, ShowClosedListener closed) {
        Uri.Builder url = Uri.parse("https://" + params.host).buildUpon()
                .encodedPath(config.getPage().getPath())
                .appendQueryParameter("project_id", projectId);
        if (authCode != null) {
            url.appendQueryParameter("code", authCode);
        }
        final String address = url.build().toString();
        Logger.log(TAG, () -> "#show " + address);
        SupportActivity.start(activity, address, config.isFullscreen(), closed);
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
        syncControllerUserId();
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setOnUnreadTicketsChangedListener(OnUnreadTicketsChangedListener listener) {
        unreadListener = listener;
    }

    @Override
    public int getUnreadTicketsCount() {
        return unreadTickets;
    }

    @Override
    public <T> boolean registerProvider(MGProvider<T> provider) {
        return providers.add(provider);
    }

    <P> P findProvider(Class<P> type) {
        for (MGProvider<?> provider : providers) {
            if (type.isInstance(provider)) {
                return type.cast(provider);
            }
        }
        return null;
    }

    /**
     * Ticket tracking follows the user while the widget is closed; the widget shows the tickets
     * itself while open.
     */
    public void syncControllerUserId() {
        Logger.log(TAG, () -> "#syncControllerUserId user " + userId + ", widget open " + isWidgetOpen);
        final TicketsTracker tracker = this.tracker;
        if (tracker != null && userId != null && !isWidgetOpen) {
            tracker.start(userId);
        } else if (tracker != null) {
            tracker.stop();
        }
    }

    void onUnreadTickets(int count) {
        final int previous = unreadTickets;
        unreadTickets = count;
        final OnUnreadTicketsChangedListener listener = unreadListener;
        if (listener != null && count != previous) {
            ThreadUtils.runOnMainThread(() -> listener.onUnreadTicketsChanged(projectId, count));
        }
    }
}
