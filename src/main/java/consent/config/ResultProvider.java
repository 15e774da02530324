/*
 * Contract for any source that can supply a ConfigResult on request.
 */
package consent.config;

public interface ResultProvider {

    ConfigResult getResult();

}
