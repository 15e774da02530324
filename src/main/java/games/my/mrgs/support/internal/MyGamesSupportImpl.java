package games.my.mrgs.support.internal;

import provider.Provider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import maps.MapsSource;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.ServiceConfig;
import games.my.mrgs.internal.api.ApiClient;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportParams;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.SupportNotificationListener;
import games.my.mrgs.support.internal.ui.support.MyGamesSupportActivity;
import games.my.mrgs.support.internal.ui.support.UiCallbackProxy;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import ui.ActivityUtils;
import ui.DialogStrings;

import helpers.MainThreadExecutor;
import helpers.StringUtils;

import utils.NetworkUtils;
import utils.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import config.AdSessionEvent;

import tickets.TicketApi;
import tickets.TicketApiImpl;
import tickets.TicketListener;
import tickets.SupportHostConfig;

/**
 * Support widget entry point. It coalesces account-deletion and cancel requests so that concurrent
 * callers share one network call, and it starts or stops ticket polling as the user and UI state
 * change.
 */
public final class MyGamesSupportImpl extends MRGSMyGamesSupport implements TicketListener {
    private static final String TAG = "MyGamesSupportImpl";

    private final List<BiConsumer<MRGSMyGamesSupportTicket, MRGSError>> pendingTicketCallbacks = new ArrayList<>();
    private final Map<Long, List<Consumer<MRGSError>>> ticketIdCallbacks = new HashMap<>();
    private String customUserId;
    private final TicketApi ticketApi;
    private final TicketManager ticketManager;
    private final SupportHostConfig hostConfig;

    private MRGSMap notificationMap = null;

    private boolean isUiShowing = false;

    MyGamesSupportImpl(@NonNull String projectId,
                       @NonNull ServiceConfig serviceConfig,
                       MRGSMyGamesSupportParams params) {
        hostConfig = new SupportHostConfig(params != null ? params.getHost() : null);
        ticketApi = new TicketApiImpl(projectId, serviceConfig, hostConfig, new ApiClient());
        Provider<List<MRGSMap>> mapsProvider = MapsSource.getProvider();
        ticketManager = new TicketManager(projectId, hostConfig, ticketApi, mapsProvider);
    }

    private String resolveUserId() {
        String userIdForProvider = getCustomUserId();
        // A non-empty custom id takes priority over the current MRGS user; empty ids on either
        // side count as unset.
        if (StringUtils.isNotEmpty(userIdForProvider)) {
            return userIdForProvider;
        }

        String currentId = MRGSUsers.getInstance().getCurrentUserId();
        if (StringUtils.isNotEmpty(currentId)) {
            return currentId;
        }

        return null;
    }

    private void reportTicketCount(BiConsumer<Integer, MRGSError> callback) {
        Integer ticketCount = ticketManager.getTicketsCount();
        callback.accept(ticketCount, null);
    }

    private static void notifyErrorCallbacks(List<Consumer<MRGSError>> callbacks, MRGSError error) {
        for (Consumer<MRGSError> callback : callbacks) {
            callback.accept(error);
        }
    }

    private static void notifyTicketCallbacks(List<BiConsumer<MRGSMyGamesSupportTicket, MRGSError>> callbacks,
                                              MRGSMyGamesSupportTicket ticket, MRGSError error) {
        for (BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback : callbacks) {
            callback.accept(ticket, error);
        }
    }

    private void sendTicketRequest(String currentUserId, BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback,
                                   String openUdid) {
        enqueueTicketCallback(currentUserId, openUdid, callback);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onTicketResult(final MRGSMyGamesSupportTicket ticket, final MRGSError error) {
        final List<BiConsumer<MRGSMyGamesSupportTicket, MRGSError>> ticketCallbacks;
        synchronized (pendingTicketCallbacks) {
            // Copy and clear under the lock so the callbacks run on the main thread outside it,
            // and a new request can be sent as soon as the list is empty.
            ticketCallbacks = new ArrayList<>(pendingTicketCallbacks);
            pendingTicketCallbacks.clear();
        }

        MainThreadExecutor.execute(() -> notifyTicketCallbacks(ticketCallbacks, ticket, error));
    }

    @Override
    public void onDeletionResult(final long ticketId, final MRGSError error) {
        List<Consumer<MRGSError>> errorCallbacks;
        synchronized (ticketIdCallbacks) {
            List<Consumer<MRGSError>> subscribers = ticketIdCallbacks.get(ticketId);
            // Results for ids with no waiting callbacks are dropped. The emptied list stays in the
            // map, so the next cancel for that id sends a new request.
            if (subscribers == null) {
                return;
            }

            if (subscribers.isEmpty()) {
                return;
            }

            errorCallbacks = new ArrayList<>(subscribers);
            subscribers.clear();
        }

        MainThreadExecutor.execute(() -> notifyErrorCallbacks(errorCallbacks, error));
    }

    @Override
    public void cancelAccountDeletionRequest(long ticketId, @NonNull Consumer<MRGSError> callback) {
        MRGSLog.function();
        String currentUserId = MRGSUsers.getInstance().getCurrentUserId();
        // The user is checked before the ticket id, so with no user set a bad id is reported as
        // 1010.
        if (StringUtils.isEmpty(currentUserId)) {
            callback.accept(new MRGSError(1010, "User wasn't set."));
            return;
        }

        if (ticketId <= 0) {
            callback.accept(new MRGSError(1021, "ticketId cannot be zero or negative."));
            return;
        }

        synchronized (ticketIdCallbacks) {
            // if there is already callback for given ticketId just store this callback
            List<Consumer<MRGSError>> callbacks = ticketIdCallbacks.get(ticketId);
            if (callbacks == null) {
                callbacks = new ArrayList<>();
                ticketIdCallbacks.put(ticketId, callbacks);
            }

            // Same coalescing as account deletion but keyed per ticket id: only the first pending
            // cancel for an id calls the API.
            if (callbacks.isEmpty()) {
                callbacks.add(callback);
                ticketApi.cancelAccountDeletion(currentUserId, ticketId);
            } else {
                callbacks.add(callback);
            }
        }
    }

    private void setMap(@NonNull MRGSMap map) {
        notificationMap = map;
    }

    @Override
    public void checkTickets(@NonNull BiConsumer<Integer, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "Callback cannot be null.");
        // Posted to the main thread so the callback runs there even when checkTickets is called
        // from another thread.
        MainThreadExecutor.execute(() -> reportTicketCount(callback));
    }

    @Override
    public String getCustomUserId() {
        MRGSLog.function();
        return customUserId;
    }

    public void updateMap(MRGSMap map) {
        setMap(map);
    }

    @NonNull
    public SupportHostConfig getHostConfig() {
        return hostConfig;
    }

    @Override
    public void requestAccountDeletion(@NonNull BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback) {
        MRGSLog.function();
        String currentUserId = MRGSUsers.getInstance().getCurrentUserId();
        if (StringUtils.isEmpty(currentUserId)) {
            callback.accept(null, new MRGSError(1010, "User wasn't set."));
            return;
        }

        // The request is sent only after the OpenUDID arrives through its callback.
        MRGSDevice.getInstance().getOpenUDID(openUdid -> sendTicketRequest(
                currentUserId,
                callback,
                openUdid
        ));
    }

    @Override
    public void setSupportNotificationListener(SupportNotificationListener notificationListener) {
        if (notificationMap != null) {
            setMap(notificationMap);
        }
    }

    private void showErrorDialog(@NonNull Activity activity,
                                 @NonNull MRGSMyGamesSupportWidgetConfig config,
                                 @NonNull MRGSError error) {
        MRGSLog.error(TAG + "#showErrorDialog with error: " + error);
        // An AlertDialog needs a live activity, so the dialog is skipped and only the error is
        // logged.
        if (ActivityUtils.isNullOrDestroyed(activity)) {
            MRGSLog.error(TAG + "#showErrorDialog couldn't show dialog because activity is null or destroyed");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(DialogStrings.getTitle(activity, config.getLocalization()));
        builder.setMessage(DialogStrings.getMessage(activity, config.getLocalization()));
        builder.setPositiveButton(DialogStrings.getButtonText(activity, config.getLocalization()), (dialog, which) -> dismissDialog(dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showSupportUi(@NonNull Activity activity, @NonNull final MRGSMyGamesSupportWidgetConfig config, final Consumer<MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(activity, "Activity cannot be null");

        // When offline the call returns before disposing the ticket manager, so polling keeps
        // running and the callback gets error 1022.
        if (!NetworkUtils.isNetworkAvailable()) {
            MRGSError noInternet = new MRGSError(1022, "No internet connection.");
            if (config.isShowErrorDialog()) {
                showErrorDialog(activity, config, noInternet);
            }

            if (callback != null) {
                callback.accept(noInternet);
            }

            return;
        }

        // dispose ticketManager and mark that ui is showing
        ticketManager.dispose();
        isUiShowing = true;

        MyGamesSupportActivity.start(activity, config, new UiCallbackProxy() {
            @Override
            public void onFinished(MRGSError error) {
                // Cleared before updateTicketState, which does nothing while the flag is set.
                isUiShowing = false;
                updateTicketState();

                if (error != null && config.isShowErrorDialog()) {
                    showErrorDialog(activity, config, error);
                }

                if (callback != null) {
                    callback.accept(error);
                }
            }
        });
    }

    private void updateTicketState() {
        // While the UI is showing, user changes and resumes are ignored here; the state is applied
        // once onFinished runs.
        if (!isUiShowing) {
            String userId = resolveUserId();
            if (StringUtils.isNotEmpty(userId)) {
                // in case user is set initialize ticketManager
                ticketManager.start(userId);
            } else {
                // in case user unset dispose ticketManager
                ticketManager.dispose();
            }
        }
    }

    void onUserChanged(@NonNull String userId) {
        updateTicketState();
    }

    void applyTicketEvent(@NonNull AdSessionEvent event) {
        ticketManager.setTicketsCheckInterval(event.getTicketsCheckInterval());
        ticketManager.setTicketsCheckDelay(event.getTicketsCheckDelay());
    }

    @Override
    public void setCustomUserId(String userId) {
        MRGSLog.function();
        customUserId = userId;
        updateTicketState();
    }

    private void enqueueTicketCallback(@NonNull String userId, @NonNull String openUDID,
                                       @NonNull BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback) {
        synchronized (pendingTicketCallbacks) {
            // Only the first caller while nothing is pending sends the request; later callers join
            // the list and all receive the single result in onTicketResult.
            if (pendingTicketCallbacks.isEmpty()) {
                pendingTicketCallbacks.add(callback);
                ticketApi.requestAccountDeletion(userId, openUDID);
            } else {
                pendingTicketCallbacks.add(callback);
            }
        }
    }

    @Override
    public void show(@NonNull Activity activity) {
        MRGSLog.function();
        show(activity, null, null);
    }

    @Override
    public void show(@NonNull Activity activity, MRGSMyGamesSupportWidgetConfig config) {
        MRGSLog.function();
        show(activity, config, null);
    }

    @Override
    public void show(@NonNull Activity activity, Consumer<MRGSError> callback) {
        MRGSLog.function();
        show(activity, null, callback);
    }

    @Override
    public void show(@NonNull Activity activity, MRGSMyGamesSupportWidgetConfig config, Consumer<MRGSError> callback) {
        MRGSLog.function();

        if (config == null) {
            // A null config is replaced with the default instance, so showSupportUi always
            // receives one.
            config = MRGSMyGamesSupportWidgetConfig.newInstance();
        }

        showSupportUi(activity, config, callback);
    }

    void onActivityResumed(@NonNull Activity activity) {
        updateTicketState();
    }
}
