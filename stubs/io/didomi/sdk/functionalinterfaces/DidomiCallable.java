// Stand-in for the Didomi consent SDK (io.didomi.sdk), which no registry serves: a task run once the SDK is ready.
package io.didomi.sdk.functionalinterfaces;

public interface DidomiCallable {
    void call() throws Exception;
}
