/*
 * Runs HTTP(S) requests for the native layer on a shared thread pool and turns each outcome into
 * an HttpResult. execute submits a RequestTask, whose performRequest sets up the connection
 * (proxy, timeouts, optional custom CA trust) and calls sendRequest to write the body and read a
 * size-capped response. Two maps guarded by the instance lock track the futures running per
 * request id and the ids marked cancelled. A cancelled id keeps returning 5001 until
 * clearCancelled is called for it.
 */
package httplib;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

final class HttpClient {
	/**
	 * Matched exactly and case-sensitively against the proxy URI scheme; any other scheme yields
	 * an HTTP proxy.
	 */
	private static final String[] SOCKS_PROXY_SCHEMES = new String[] { "socks4", "socks4a", "socks5", "socks5h" };

	/**
	 * Built at class initialization, so the constructor's cookie check sees whatever
	 * PropertiesSource is set at that moment.
	 */
	private static final HttpClient INSTANCE = new HttpClient();

	/**
	 * Request id to the Set of futures now running for it; one id can have several at once.
	 */
	private final Map futuresByRequest;
	/**
	 * Request id to Boolean.TRUE once cancelled; entries stay until clearCancelled removes them.
	 */
	private final Map cancelledRequests;

	private static ExecutorService executor = Executors.newCachedThreadPool();

	private static final byte[] EMPTY_BYTES = "".getBytes();

	/**
	 * Built lazily by loadSslContext and reused for every HTTPS connection; stays null while no
	 * certificate could be loaded.
	 */
	private SSLContext sslContext = null;

	private HttpClient() {
		futuresByRequest = new HashMap();
		cancelledRequests = new HashMap();

		// The CookieManager becomes the process-wide default, so cookies from responses are sent
		// on later HttpURLConnection requests.
		if (PropertiesSourceHolder.getSource().isAvailable()) installCookieManager();
	}

	private boolean isCancelled(int requestId) {
		Boolean cancelled = (Boolean) cancelledRequests.get(requestId);
		return (cancelled != null && cancelled.booleanValue());
	}

	private static void installCookieManager() {
		CookieManager cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
	}

	private HttpResult sendRequest(HttpURLConnection connection, HttpRequest request) throws IOException {
		// Caller headers are set first, so the Connection and Content-Type values below override
		// or complete them.
		for (Map.Entry p : ((Set<Map.Entry>) request.headers.entrySet())) {
			connection.setRequestProperty((String) p.getKey(), (String) p.getValue());
		}

		// method codes: 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE
		switch (request.method) {
			case 0:
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Connection", "close");
				break;
			case 3:
				connection.setRequestMethod("DELETE");
				connection.setRequestProperty("Connection", "close");
				break;
			case 1:
			case 2:

				if (request.method == 1) {
					connection.setRequestMethod("POST");
				} else {
					connection.setRequestMethod("PUT");
				}

				String requestBody;
				// The form body and urlencoded type are used only when body is empty and no
				// Content-Type was given; e.g. body "" with form "a=1" sends "a=1", but body ""
				// plus a Content-Type header sends the empty body.
				if (IoUtils.isEmpty(request.body) && !request.headers.containsKey("Content-Type")) {

					requestBody = request.formBody;
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				} else {

					if (!request.headers.containsKey("Content-Type")) {
						connection.setRequestProperty("Content-Type", "text/xml");
					}

					requestBody = request.body;
				}

				// Length is counted in bytes of the platform default charset, not characters, so
				// multi-byte text gets the right fixed length.
				byte[] requestBytes = requestBody.getBytes();
				connection.setDoOutput(true);
				// Fixed-length streaming sends the body without buffering it and expects exactly
				// that many bytes.
				connection.setFixedLengthStreamingMode(requestBytes.length);

				BufferedOutputStream out = null;
				OutputStream os = null;
				try {
					os = connection.getOutputStream();
					out = new BufferedOutputStream(os);
					out.write(requestBytes);
				} finally {
					// Closing the buffered stream flushes it and also closes os.
					IoUtils.closeQuietly(out, os);
				}
				break;
			default:
				return new HttpResult(10001);
		}

		int responseCode = connection.getResponseCode();
		// Statuses of 400 and up drop the body: the error stream is closed unread and an empty
		// array is returned with the status.
		if (responseCode >= 400) {
			IoUtils.closeQuietly(connection.getErrorStream());
			connection.disconnect();
			return new HttpResult(responseCode, EMPTY_BYTES);
		}

		byte[] bytes = readResponseBody(connection);
		if (bytes == null)
			return new HttpResult(10005);

		String contentType = connection.getContentType();
		// Only a 200 keeps the content type; other statuses such as 204 return the body with a
		// null content type.
		if (HttpURLConnection.HTTP_OK != responseCode) {
			return new HttpResult(responseCode, bytes);
		} else {
			return new HttpResult(responseCode, contentType, bytes);
		}
	}

	/**
	 * Returns null when either the declared length or the bytes actually read exceed the cap;
	 * getContentLength is -1 for unlabeled responses, so copyLimited enforces the cap for those.
	 */
	private byte[] readResponseBody(HttpURLConnection connection) throws IOException {
		InputStream is = null;
		BufferedInputStream in = null;
		ByteArrayOutputStream dst = null;

		try {
			is = connection.getInputStream();
			in = new BufferedInputStream(is);
			dst = new ByteArrayOutputStream();

			// responses larger than 1 MiB are rejected
			if (connection.getContentLength() > 1048576) {
				connection.disconnect();
				return null;
			}

			if (IoUtils.copyLimited(in, dst, 1048576) == false) {
				connection.disconnect();
				return null;
			}
            
			return dst.toByteArray();

		} finally {
			
			 IoUtils.closeQuietly(dst);
			// Closing the buffered stream also closes the connection's input stream.
			IoUtils.closeQuietly(in, is);
		}
	}

	public static HttpClient getInstance() {
		return INSTANCE;
	}

	/**
	 * Marks the id first, then cancels its running futures with interruption; the mark makes
	 * execute return 5001 for tasks that finish anyway or arrive later.
	 */
	public void cancelRequest(int requestId) {

		synchronized (this) {
			cancelledRequests.put(requestId, Boolean.TRUE);
			if (futuresByRequest.get(requestId) != null)
				for (Future f : (Set<Future>) futuresByRequest.get(Integer.valueOf(requestId)))
					f.cancel(true);
		}
	}

	/**
	 * The port comes from proxyPort, not the URI; an empty host or a URI syntax error falls back
	 * to a direct connection.
	 */
	Proxy resolveProxy(HttpRequest request) {

		if (!IoUtils.isEmpty(request.proxyHost)) {
			try {
				URI proxy = new URI(request.proxyHost);
				if (IoUtils.isEmpty(proxy.getScheme()))
					proxy = new URI("http://" + request.proxyHost);
				InetSocketAddress proxyAddress = new InetSocketAddress(proxy.getHost(), request.proxyPort);

				String scheme = proxy.getScheme();
				if (Arrays.asList(SOCKS_PROXY_SCHEMES).contains(scheme)) {
					return new Proxy(Proxy.Type.SOCKS, proxyAddress);
				} else {
					return new Proxy(Proxy.Type.HTTP, proxyAddress);
				}

			} catch (URISyntaxException e) {
				Log.e("HttpRequestProcessor", "Exception occurred: " + e.getMessage());
			}
		}

		return Proxy.NO_PROXY;
	}

	/**
	 * Blocks until the task ends, with no timeout of its own. Returns 5001 if the id is cancelled
	 * before submission, during the wait or after completion, and 10050 if the task threw.
	 */
	public HttpResult execute(int requestId, HttpRequest requestJni) {

		Future f;
		synchronized (this) {

			if (isCancelled(requestId)) {
				return new HttpResult(5001);
			}

			Callable requestTask = new RequestTask(this, requestJni);
			// Submitting and registering under one lock means a concurrent cancelRequest either
			// marks the id first or finds this future to cancel.
			f = executor.submit(requestTask);

			if (futuresByRequest.get(requestId) == null)
				futuresByRequest.put(requestId, new HashSet<Future>());
			((Set<Future>) futuresByRequest.get(requestId)).add(f);
		}

		try {

			HttpResult result = (HttpResult) f.get();

			synchronized (this) {
				// A cancel arriving after the task completed still wins, so no result is returned
				// for a cancelled id.
				if (isCancelled(requestId))
					return new HttpResult(5001);
			}

			return result;
		} catch (InterruptedException e) {
			Log.e("HttpRequestProcessor", "Exception occurred: " + e.getMessage());
			return new HttpResult(5001);
		} catch (CancellationException ce) {
			Log.e("HttpRequestProcessor", "Exception occurred: " + ce.getMessage());
			return new HttpResult(5001);
		} catch (ExecutionException e) {
			Log.e("HttpRequestProcessor", "Exception occurred: " + e.getMessage());

			return new HttpResult(10050);
		} finally {
			// Removes only this future; the id's set is dropped once it is empty.
			synchronized (this) {
				Set<Future> futures = (Set<Future>) futuresByRequest.get(requestId);
				futures.remove(f);
				if (futures.isEmpty())
					futuresByRequest.remove(requestId);
			}
		}
	}

	/**
	 * Opens the connection through the resolved proxy, applies timeouts, redirect following and
	 * the user agent, adds the custom trust for HTTPS when loaded, then maps each failure type to
	 * a result code.
	 */
	public HttpResult performRequest(HttpRequest request) {
		try {

			URL url = new URL(request.url);
			URLConnection connection = url.openConnection(resolveProxy(request));

			// Non-HTTP schemes such as file: open other connection types and return 10003.
			if (connection instanceof HttpURLConnection) {

				HttpURLConnection httpConnection = (HttpURLConnection) connection;

				httpConnection.setConnectTimeout(request.connectTimeout);
				httpConnection.setReadTimeout(request.readTimeout);
				httpConnection.setInstanceFollowRedirects(true);
				httpConnection.setRequestProperty("User-Agent", request.userAgent);

				if (httpConnection instanceof HttpsURLConnection) {
					HttpsURLConnection httpsConnection = (HttpsURLConnection) httpConnection;
					SSLContext sslContext = loadSslContext();
					if (sslContext != null)
						httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
				}

				return sendRequest(httpConnection, request);
			} else {
				return new HttpResult(10003);
			}

		} catch (UnknownHostException uhe) {
			// Every exception caught here extends IOException, so each handler must come before
			// the generic IOException one.
			return new HttpResult(10006);

		} catch (MalformedURLException mue) {
			Log.e("HttpRequestProcessor", "Exception occurred: " + mue.getMessage());

			return new HttpResult(10011);
		} catch (SSLHandshakeException damninit) {
			Log.e("HttpRequestProcessor", "Exception occurred: " + damninit.getMessage());
			return new HttpResult(10077);

		} catch (SSLPeerUnverifiedException peer) {
			Log.e("HttpRequestProcessor", "Exception occurred: " + peer.getMessage());
			return new HttpResult(10077);

		} catch (SocketTimeoutException timeout) {
			Log.e("HttpRequestProcessor", "Exception occurred: " + timeout.getMessage());

			return new HttpResult(10028);

		} catch (EOFException eof) {
			Log.e("HttpRequestProcessor", "EOFException occurred: " + eof.getMessage());

			return new HttpResult(10012);

		} catch (ConnectException con) {
			Log.e("HttpRequestProcessor", "ConnectException occurred: " + con.getMessage());

			return new HttpResult(10100);

		} catch (IOException ioe) {
			Log.e("HttpRequestProcessor", "IOException occurred: " + ioe.getMessage());

			String errorMsg = ioe.getMessage();

			// A message such as "Hostname 'api.example.com' was not verified" maps to the same
			// code as TLS failures; any other IOException maps to 10100.
			if (errorMsg != null && Pattern.matches("^Hostname '.*' was not verified$", errorMsg)) {
				return new HttpResult(10077);
			} else {
				return new HttpResult(10100);
			}
		}
	}

	/**
	 * Trusts only the first X.509 certificate read from the properties stream. A null stream
	 * returns null without caching, so the next HTTPS request tries again; a setup failure is
	 * logged and also leaves the field null.
	 */
	private SSLContext loadSslContext() {
		if (sslContext == null) {
			InputStream stream = null;
			try {
				stream = PropertiesSourceHolder.getSource().openStream();
				if (stream == null)
					return null;

				InputStream bufferedIn = null;
				try {
					bufferedIn = new BufferedInputStream(stream);

					CertificateFactory factory = CertificateFactory.getInstance("X.509");
					Certificate ca = factory.generateCertificate(bufferedIn);

					// Create a KeyStore containing our trusted CAs
					String keyStoreType = KeyStore.getDefaultType();
					KeyStore keyStore = KeyStore.getInstance(keyStoreType);
					// Loading with a null stream creates an empty keystore, which must happen
					// before entries can be added.
					keyStore.load(null, null);
					keyStore.setCertificateEntry("ca", ca);

					// Select trust manager matching our keystore policy.
					String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
					tmf.init(keyStore);

					// Cached only after init succeeds, so a failure never leaves a half-built
					// context.
					SSLContext tmpSslContext = SSLContext.getInstance("TLS");
					tmpSslContext.init(null, tmf.getTrustManagers(), null);

					sslContext = tmpSslContext;

				} catch (IOException | KeyManagementException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
					Log.e("HttpRequestProcessor", "Exception occurred: " + e.getMessage());
				} finally {
					IoUtils.closeQuietly(bufferedIn);
				}
			} finally {
				IoUtils.closeQuietly(stream);
			}
		}
		return sslContext;
	}

	/**
	 * Lets a cancelled id be used again; until then every execute for it returns 5001.
	 */
	public void clearCancelled(int requestId) {
		synchronized (this) {
			cancelledRequests.remove(Integer.valueOf(requestId));
		}
	}

}
