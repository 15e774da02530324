// Stand-in for the Didomi consent SDK (io.didomi.sdk), which no registry serves: an event listener with one method per event.
package io.didomi.sdk.events;

import io.didomi.sdk.functionalinterfaces.DidomiEventListener;

public abstract class EventListener implements DidomiEventListener {
    @Override
    public final void onEvent(Event event) {
        if (event instanceof ReadyEvent) {
            ready((ReadyEvent) event);
        } else if (event instanceof ShowNoticeEvent) {
            showNotice((ShowNoticeEvent) event);
        } else if (event instanceof HideNoticeEvent) {
            hideNotice((HideNoticeEvent) event);
        } else if (event instanceof ShowPreferencesEvent) {
            showPreferences((ShowPreferencesEvent) event);
        } else if (event instanceof HidePreferencesEvent) {
            hidePreferences((HidePreferencesEvent) event);
        } else if (event instanceof ConsentChangedEvent) {
            consentChanged((ConsentChangedEvent) event);
        } else if (event instanceof ErrorEvent) {
            error((ErrorEvent) event);
        }
    }

    public void ready(ReadyEvent event) {
    }

    public void showNotice(ShowNoticeEvent event) {
    }

    public void hideNotice(HideNoticeEvent event) {
    }

    public void showPreferences(ShowPreferencesEvent event) {
    }

    public void hidePreferences(HidePreferencesEvent event) {
    }

    public void consentChanged(ConsentChangedEvent event) {
    }

    public void error(ErrorEvent event) {
    }
}
