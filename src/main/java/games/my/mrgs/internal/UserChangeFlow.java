package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

/**
 * Publishes user-id changes to flow subscribers and to older listeners. null means the user logged
 * out.
 */
public final class UserChangeFlow {

    // Replays the latest user id to new subscribers, with room for 10 more buffered values
    private final MutableSharedFlow<String> notifier = SharedFlowKt.MutableSharedFlow(1, 10, BufferOverflow.DROP_OLDEST);

    private final SharedFlow<String> changes = FlowKt.asSharedFlow(notifier);

    public final SharedFlow<String> getChanges() {
        return changes;
    }

    public final void notifyUserChanged(String newUserId) {
        try {
            // tryEmit never suspends. Once the 10-slot buffer is full behind slow subscribers, the
            // oldest buffered value is dropped so the newest user id is always kept.
            notifier.tryEmit(newUserId);
        } catch (Throwable t) {
            MRGSLog.error("MRGSUsers couldn't notify user changes, cause:", t);
        }

        // A separate try block means a failure in one notification path doesn't skip the other.
        try {
            ServiceBridge.onScreen(newUserId);

            MRGService service = MRGService.getInstance();
            MRGServiceImpl impl = (service instanceof MRGServiceImpl) ? (MRGServiceImpl) service : null;
            if (impl != null) {
                impl.notifyAction(newUserId);
            }
        } catch (Throwable t) {
            MRGSLog.error("MRGSUsers couldn't notify(old) user changes, cause:", t);
        }
    }
}
