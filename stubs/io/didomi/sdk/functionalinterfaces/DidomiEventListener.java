// Stand-in for the Didomi consent SDK (io.didomi.sdk), which no registry serves: receives every event of the SDK.
package io.didomi.sdk.functionalinterfaces;

import io.didomi.sdk.events.Event;

public interface DidomiEventListener {
    void onEvent(Event event);
}
