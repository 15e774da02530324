/*
 * Public entry point of the support widget. Callers get the one shared instance, initialize it
 * with a context and project id, then open the widget with show, optionally passing a config and a
 * Consumer that runs when it closes. The concrete behaviour lives in SupportCore, which
 * getInstance creates lazily on first use.
 */
package games.my.support;

import android.app.Activity;
import android.content.Context;

import games.my.support.function.Consumer;
import games.my.support.internal.SupportCore;
import games.my.support.provider.MGProvider;

public abstract class MGSupport {

    /**
     * Volatile, so the unlocked first read in getInstance sees a fully built instance.
     */
    public static volatile SupportCore instance;

    public static MGSupport getInstance() {
        final SupportCore current = instance;
        if (current != null) {
            return current;
        }

        // Double-checked: the second read under the class lock stops two threads that both saw
        // null from creating two instances.
        synchronized (MGSupport.class) {
            final SupportCore next = instance;
            if (next != null) {
                return next;
            }

            final SupportCore support = new SupportCore();
            instance = support;
            return support;
        }
    }

    public interface OnUnreadTicketsChangedListener {
        void onUnreadTicketsChanged(String projectId, int unreadTickets);
    }

    public abstract void initialize(Context context, String projectId);

    public abstract void initialize(Context context, String projectId, MGSupportParams params);

    public abstract boolean isInitialized();

    public abstract void show(Activity activity);

    public abstract void show(Activity activity, MGSupportWidgetConfig config);

    public abstract void show(Activity activity, Consumer<MGException> onClosed);

    public abstract void show(Activity activity, MGSupportWidgetConfig config, Consumer<MGException> onClosed);

    public abstract void setUserId(String userId);

    public abstract String getUserId();

    public abstract void setOnUnreadTicketsChangedListener(OnUnreadTicketsChangedListener onUnreadTicketsChangedListener);

    public abstract int getUnreadTicketsCount();

    public abstract <T> boolean registerProvider(MGProvider<T> provider);

}
