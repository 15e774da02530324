/*
 * Default source: never a certificate stream, yet reports available, enabling cookies.
 */
package httplib;

import java.io.InputStream;

public class NullPropertiesSource implements PropertiesSource {
	@Override
	public InputStream openStream() {
		return null;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
}
