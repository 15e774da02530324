/*
 * Serves native URL encode and decode calls through UrlCodec, converting bytes to and from String
 * with the platform default charset.
 */
package httplib;

import com.unity.httplib.jni.IHttpUrl;

public final class HttpUrlAdapter extends IHttpUrl {
	private static final HttpUrlAdapter INSTANCE = new HttpUrlAdapter();

	private HttpUrlAdapter() {}

	public static HttpUrlAdapter getInstance() {
		return INSTANCE;
	}

	@Override
	public byte[] urlDecode(byte[] input) {

		String str = new String(input);

		return UrlCodec.getInstance().decode(str).getBytes();
	}

	@Override
	public byte[] urlEncode(byte[] input) {

		String str = new String(input);

		return UrlCodec.getInstance().encode(str).getBytes();
	}

}
