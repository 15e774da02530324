/*
 * Provides the trusted CA certificate stream and the flag enabling cookies.
 */
package httplib;

import java.io.InputStream;

public interface PropertiesSource {
	InputStream openStream();
	boolean isAvailable();
}
