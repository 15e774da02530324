// Stand-in for the Didomi consent SDK (io.didomi.sdk), which no registry serves: the events' base type.
package io.didomi.sdk.events;

public abstract class Event {
}
