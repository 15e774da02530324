/*
 * Implements the MRGS support API on top of the MGSupport core. The constructor initializes the
 * core with a host and registers two credential providers, which look up the user id through
 * resolveUserId at call time. Account deletion and its cancellation go through ticketApi.
 * Concurrent requests are coalesced so that only the first one makes a network call. Results
 * arrive through the SupportApiResultListener methods, which pass them to every waiting callback
 * on the main thread. All show overloads end in showSupportUi, where isUiShowing keeps
 * updateTicketState from changing the tracked user while the widget is open.
 */
package games.my.mrgs.support.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.ApiUrlProvider;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportNotificationListener;
import games.my.mrgs.support.MRGSMyGamesSupportParams;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetPage;
import games.my.mrgs.support.internal.api.MRGSSupportApi;
import games.my.mrgs.support.internal.api.MRGSSupportApiImpl;
import games.my.mrgs.support.internal.api.SupportApiResultListener;
import games.my.mrgs.support.internal.common.CredentialsProvider;
import games.my.mrgs.support.internal.providers.CentrifugeCredentialProvider;
import games.my.mrgs.support.internal.providers.WidgetCredentialProvider;
import games.my.mrgs.support.internal.utils.LocalizationUtils;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;
import games.my.support.MGSupport;
import games.my.support.MGSupportParams;
import games.my.support.MGSupportWidgetConfig;
import games.my.support.internal.ui.support.v2.SupportWebFragment;
import games.my.mrgs.support.internal.ui.support.v2.SupportWidgetFiles;
import games.my.support.MGSupportWidgetPage;

import app.device.Preconditions;

import storage.ExecutorUtils;
import storage.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MyGamesSupport extends MRGSMyGamesSupport implements SupportApiResultListener {
    private static final String TAG = "MyGamesSupport";

    /**
     * Callbacks waiting for the one outstanding account deletion request. A non-empty list means a
     * request is already in flight. The list is guarded by its own monitor.
     */
    private final List<BiConsumer<MRGSMyGamesSupportTicket, MRGSError>> pendingTicketCallbacks = new ArrayList<>();
    /**
     * Per-ticket lists of cancellation waiters. An entry stays in the map after being emptied, and
     * an empty list means no call is in flight for that ticket.
     */
    private final Map<Long, List<Consumer<MRGSError>>> ticketIdCallbacks = new HashMap<>();
    private String customUserId;
    private final MRGSSupportApi ticketApi;
    private final MGSupport ticketManager;
    private final WidgetCredentialProvider widgetProvider;

    private MRGSMap notificationMap = null;

    private boolean isUiShowing = false;

    MyGamesSupport(@NonNull Context context, @NonNull String projectId, @NonNull ApiUrlProvider apiUrlProvider,
                   @NonNull MRGServiceParams serviceParams, MRGSMyGamesSupportParams params) {
        ticketApi = new MRGSSupportApiImpl(projectId, apiUrlProvider);
        // Without a support host of its own the widget and ticket API live on the service's host.
        MGSupportParams supportParams = new MGSupportParams();
        // Trailing slashes are stripped, so a host ending in "//" loses both. A non-empty host
        // from params is used as given.
        supportParams.host = params != null && StringUtils.isNotEmpty(params.getHost()) ? params.getHost() : apiUrlProvider.getHost().replaceAll("/+$", "");
        ticketManager = MGSupport.getInstance();
        ticketManager.initialize(context, projectId, supportParams);
        CredentialsProvider socialProvider = CredentialsProvider.newProvider();
        // A method reference lets both providers read the user id current at each request, not the
        // one at construction.
        widgetProvider = new WidgetCredentialProvider(context, projectId, this::resolveUserId, socialProvider);
        ticketManager.registerProvider(widgetProvider);
        ticketManager.registerProvider(new CentrifugeCredentialProvider(projectId, this::resolveUserId, socialProvider));
    }

    /**
     * The custom id wins over the current MRGS user. Empty strings count as unset, so when both
     * are empty the result is null.
     */
    private String resolveUserId() {
        String userIdForProvider = getCustomUserId();
        if (StringUtils.isNotEmpty(userIdForProvider)) {
            return userIdForProvider;
        }

        String currentId = MRGSUsers.getInstance().getCurrentUserId();
        if (StringUtils.isNotEmpty(currentId)) {
            return currentId;
        }

        return null;
    }

    /**
     * The error is always null, and the count is whatever the core reports at that moment.
     */
    private void reportTicketCount(BiConsumer<Integer, MRGSError> callback) {
        Integer ticketCount = ticketManager.getUnreadTicketsCount();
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
    public void onRequestAccountDeletion(final MRGSMyGamesSupportTicket ticket, final MRGSError error) {
        final List<BiConsumer<MRGSMyGamesSupportTicket, MRGSError>> ticketCallbacks;
        // Copying and clearing under the lock, then calling back outside it, gives every waiter
        // the same result. A request made after the clear starts a fresh API call.
        synchronized (pendingTicketCallbacks) {
            ticketCallbacks = new ArrayList<>(pendingTicketCallbacks);
            pendingTicketCallbacks.clear();
        }

        ExecutorUtils.runOnMainThread(() -> notifyTicketCallbacks(ticketCallbacks, ticket, error));
    }

    @Override
    public void onCancelAccountDeletion(final long ticketId, final MRGSError error) {
        List<Consumer<MRGSError>> errorCallbacks;
        synchronized (ticketIdCallbacks) {
            // A result for a ticket nobody waits on, or one already delivered, is ignored.
            List<Consumer<MRGSError>> subscribers = ticketIdCallbacks.get(ticketId);
            if (subscribers == null) {
                return;
            }

            if (subscribers.isEmpty()) {
                return;
            }

            errorCallbacks = new ArrayList<>(subscribers);
            // The list is emptied but kept in the map, so the next cancel for this ticket finds it
            // empty and sends a new request.
            subscribers.clear();
        }

        ExecutorUtils.runOnMainThread(() -> notifyErrorCallbacks(errorCallbacks, error));
    }

    @Override
    public void cancelAccountDeletionRequest(long ticketId, @NonNull Consumer<MRGSError> callback) {
        // Validation failures are reported synchronously on the caller's thread. API results
        // instead arrive later on the main thread.
        MRGSLog.function();
        String currentUserId = MRGSUsers.getInstance().getCurrentUserId();
        if (StringUtils.isEmpty(currentUserId)) {
            callback.accept(new MRGSError(MRGSMyGamesSupport.ERROR_USER_NOT_SET, "User wasn't set."));
            return;
        }

        // Ids such as 0 or -3 are rejected before any network call.
        if (ticketId <= 0) {
            callback.accept(new MRGSError(MRGSMyGamesSupport.INVALID_PARAMS, "ticketId cannot be zero or negative."));
            return;
        }

        synchronized (ticketIdCallbacks) {
            // if there is already callback for given ticketId just store this callback
            List<Consumer<MRGSError>> callbacks = ticketIdCallbacks.get(ticketId);
            if (callbacks == null) {
                callbacks = new ArrayList<>();
                ticketIdCallbacks.put(ticketId, callbacks);
            }

            // Only the first waiter starts the API call, and it does so inside the lock. Later
            // callers wait until onCancelAccountDeletion drains the list.
            if (callbacks.isEmpty()) {
                callbacks.add(callback);
                ticketApi.cancelProfileDeletion(currentUserId, ticketId);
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
        Preconditions.requireNonNull(callback, "Callback cannot be null.");
        // The count is read and delivered through a task run on the main thread.
        ExecutorUtils.runOnMainThread(() -> reportTicketCount(callback));
    }

    @Override
    public String getCustomUserId() {
        MRGSLog.function();
        return customUserId;
    }

    public void updateMap(MRGSMap map) {
        setMap(map);
    }

    @Override
    public void requestAccountDeletion(@NonNull BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback) {
        MRGSLog.function();
        String currentUserId = MRGSUsers.getInstance().getCurrentUserId();
        // With no user, the callback gets a null ticket and an error at once. Otherwise the user
        // id captured here is the one sent once the OpenUDID callback fires.
        if (StringUtils.isEmpty(currentUserId)) {
            callback.accept(null, new MRGSError(MRGSMyGamesSupport.ERROR_USER_NOT_SET, "User wasn't set."));
            return;
        }

        MRGSDevice.getInstance().getOpenUDID(openUdid -> sendTicketRequest(
                currentUserId,
                callback,
                openUdid
        ));
    }

    @Override
    public void setSupportNotificationListener(MRGSMyGamesSupportNotificationListener notificationListener) {
        // A null listener clears the core listener. Otherwise the adapter drops the project id and
        // forwards only the unread count.
        ticketManager.setOnUnreadTicketsChangedListener(notificationListener == null ? null
                : (projectId, unreadTickets) -> notificationListener.onUnreadTicketsChanged(unreadTickets));
    }

    private void showErrorDialog(@NonNull Activity activity,
                                 @NonNull MRGSMyGamesSupportWidgetConfig config,
                                 @NonNull MRGSError error) {
        MRGSLog.error(TAG + "#showErrorDialog with error: " + error);
        // A finishing or destroyed activity cannot host the dialog, so the error is only logged.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            MRGSLog.error(TAG + "#showErrorDialog couldn't show dialog because activity is null or destroyed");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Title, message and button text come from the config's localization, and the single
        // button only dismisses the dialog.
        builder.setTitle(LocalizationUtils.getErrorDialogTitle(activity, config.getLocalization()));
        builder.setMessage(LocalizationUtils.getErrorDialogMessage(activity, config.getLocalization()));
        builder.setPositiveButton(LocalizationUtils.getErrorDialogButton(activity, config.getLocalization()), (dialog, which) -> dismissDialog(dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showSupportUi(@NonNull Activity activity, @NonNull final MRGSMyGamesSupportWidgetConfig config, final Consumer<MRGSError> callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(activity, "Activity cannot be null");

        // When offline the call returns before the widget opens, so ticket tracking keeps running
        // and the callback gets error 1022.
        if (MRGSDevice.getInstance().getReachability() == 0) {
            MRGSError noInternet = new MRGSError(MRGSMyGamesSupport.NETWORK_ERROR, "No internet connection.");
            if (config.isShowErrorDialog()) {
                showErrorDialog(activity, config, noInternet);
            }

            if (callback != null) {
                callback.accept(noInternet);
            }

            return;
        }

        // mark that ui is showing; the core stops ticket tracking while the widget is open
        isUiShowing = true;
        widgetProvider.setWidgetConfig(config);
        // Besides the credential provider, the config goes into a static field on
        // SupportWebFragment, which each call overwrites.
        SupportWebFragment.files = new SupportWidgetFiles(config);

        MGSupportWidgetConfig widgetConfig = new MGSupportWidgetConfig();
        widgetConfig.setPage(new MGSupportWidgetPage(config.getPage().getPath()));
        widgetConfig.setAuthCode(config.getAuthCode());
        widgetConfig.setFullscreen(config.isFullscreen());
        ticketManager.show(activity, widgetConfig, closed -> {
                // A null close result means no error, so the callback receives null. Otherwise the
                // code and message are copied into an MRGSError.
                MRGSError error = closed == null ? null : new MRGSError(closed.getCode(), closed.getMessage());
                isUiShowing = false;
                // The flag is cleared first so that updateTicketState can resume tracking for the
                // current user, including one set while the widget was open.
                updateTicketState();

                if (error != null && config.isShowErrorDialog()) {
                    showErrorDialog(activity, config, error);
                }

                if (callback != null) {
                    callback.accept(error);
                }
        });
    }

    private void updateTicketState() {
        // Runs on user id changes, custom id changes, activity resume and widget close. Calls made
        // while the widget is open are skipped, and the close callback catches up.
        if (!isUiShowing) {
            String userId = resolveUserId();
            if (StringUtils.isNotEmpty(userId)) {
                // in case user is set start tracking the user's tickets
                ticketManager.setUserId(userId);
            } else {
                // in case user unset stop tracking
                ticketManager.setUserId(null);
            }
        }
    }

    void onMrgsUserIdChanged() {
        updateTicketState();
    }

    /**
     * A support push opens the widget on the page that its url names.
     */
    void clickOnNotification(@NonNull MRGSMap notification) {
        updateMap(notification);
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            MRGSLog.error(TAG + "#clickOnNotification no activity to open the widget from");
            return;
        }
        MRGSMyGamesSupportWidgetConfig config = MRGSMyGamesSupportWidgetConfig.newInstance();
        // Only the path of the notification's url becomes the widget page. Scheme, host and query
        // are discarded.
        config.setPage(MRGSMyGamesSupportWidgetPage.makeCustomPath(Uri.parse(String.valueOf(notification.get("url"))).getPath()));
        // No callback is given, so the outcome surfaces only through the optional error dialog.
        show(activity, config, null);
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
            // Deletion is coalesced the same way as cancellation: while a request is outstanding,
            // further callers wait on it and deleteProfile is not called again.
            if (pendingTicketCallbacks.isEmpty()) {
                pendingTicketCallbacks.add(callback);
                ticketApi.deleteProfile(userId, openUDID);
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

        // A null config becomes a default instance. A null callback stays null and is checked
        // before each use.
        if (config == null) {
            config = MRGSMyGamesSupportWidgetConfig.newInstance();
        }

        showSupportUi(activity, config, callback);
    }

    void onActivityResumed(@NonNull Activity activity) {
        // Resuming applies any pending user change to ticket tracking, unless the widget is
        // showing.
        updateTicketState();
    }
}
