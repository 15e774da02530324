/*
 * Implements the native request-processor interface on top of HttpClient. The native side calls
 * makeHeaderContainer, fills that container with setHeader, then calls process, which builds an
 * HttpRequest, blocks on HttpClient.execute and writes status, content type and body into slot 0
 * of its output arrays. cancel and reuse forward to HttpClient's cancellation tracking.
 */
package httplib;

import android.util.Log;

import com.unity.httplib.jni.IHttpRequestProcessor;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class ProcessorAdapter extends IHttpRequestProcessor {
	private static final ProcessorAdapter INSTANCE = new ProcessorAdapter();

	/**
	 * Container ids start at 1 and are handed out under the method lock.
	 */
	private int nextHeaderId = 1;

	private ConcurrentHashMap headerMaps = new ConcurrentHashMap();

	private ProcessorAdapter() {}

	public static ProcessorAdapter getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean cancel(int requestId) {
		HttpClient.getInstance().cancelRequest(requestId);
		return true;
	}

	@Override
	public synchronized int makeHeaderContainer() {

		int headerId = nextHeaderId++;

		headerMaps.put(headerId, new HashMap());

		return headerId;
	}

	@Override
	public int process(int requestId,
			byte[] cUrl, byte[] contentBytes, int method,
			byte[] cBody, byte[] proxyHost, int proxyPort,
			byte[] agent, int headerContainer, int[] oHTTPResult,
			byte[][] oContentType, byte[][] oBody) {
		HttpRequest r = new HttpRequest();

		// Byte arrays are decoded with the platform default charset.
		r.url = new String(cUrl);
		r.formBody = new String(contentBytes);
		r.method = method;
		r.body = new String(cBody);
		r.proxyHost = new String(proxyHost);
		r.proxyPort = proxyPort;
		r.userAgent = new String(agent);

		if (headerMaps.containsKey(headerContainer)) {
			r.headers = (HashMap) headerMaps.get(headerContainer);

			// Removed so a container serves one request; later setHeader calls on its id return
			// false.
			headerMaps.remove(headerContainer);

		} else {
			Log.i("HttpRequestProcessorAdapter", "Sending an empty HTTP header map");

			r.headers = new HashMap();
		}

		HttpResult result = HttpClient.getInstance().execute(requestId, r);

		oHTTPResult[0] = result.httpCode;

		oContentType[0] = result.getContentTypeBytes();
		oBody[0] = result.body;

		return result.resultCode;
	}

	@Override
	public boolean reuse(int requestId) {

		HttpClient.getInstance().clearCancelled(requestId);

		return true;
	}

	@Override
	public boolean setHeader(int headerContainer, byte[] name, byte[] value) {

		if (headerMaps.containsKey(headerContainer)) {

			HashMap headers = (HashMap) headerMaps.get(headerContainer);
			headers.put(new String(name), new String(value));

			return true;
		}

		return false;
	}
}
