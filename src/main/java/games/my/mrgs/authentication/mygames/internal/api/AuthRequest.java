/*
 * Contract for running one request from an application version, a request id, a body and a
 * lifecycle monitor.
 */
package games.my.mrgs.authentication.mygames.internal.api;

import games.my.mrgs.internal.lifecycle.LifecycleMonitor;

public interface AuthRequest {
    Object execute(String applicationVersion, String requestId, String body, LifecycleMonitor monitor);
}
