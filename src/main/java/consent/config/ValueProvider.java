/*
 * Contract for any source that can supply ConfigParams on request.
 */
package consent.config;

public interface ValueProvider {
    ConfigParams getParams();

}
