/*
 * Holds the process-wide PropertiesSource for HttpClient, starting with NullPropertiesSource.
 */
package httplib;

public abstract class PropertiesSourceHolder {
	private static PropertiesSource source = new NullPropertiesSource();

	public static PropertiesSource getSource() {
		return source;
	}

	/**
	 * Set it before HttpClient first loads, since its cookie check runs only then.
	 */
	public static void setSource(PropertiesSource source) {
		PropertiesSourceHolder.source = source;
	}
}
