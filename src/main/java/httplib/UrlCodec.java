package httplib;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Percent-encoding in UTF-8 as used in URL queries and form bodies: a space becomes "+", and
 * letters, digits and ".-*_" stay as they are.
 */
public final class UrlCodec {
	private static final UrlCodec INSTANCE = new UrlCodec();

	private UrlCodec() {}

	public static UrlCodec getInstance() {
		return INSTANCE;
	}

	public String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Input that is not valid percent-encoding comes back unchanged.
	 */
	public String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			Log.e("Httplib UrlCodec", "Exception occurred: " + e.getMessage());
			return value;
		}
	}
}
