// Stand-in for the Didomi consent SDK (io.didomi.sdk), which no registry serves: an event of the SDK.
package io.didomi.sdk.events;

public class ShowPreferencesEvent extends Event {
}
