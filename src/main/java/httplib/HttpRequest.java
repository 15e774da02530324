/*
 * Mutable request filled by ProcessorAdapter.process; connect and read timeouts are milliseconds
 * given to HttpURLConnection, 15 seconds by default.
 */
package httplib;

import java.util.HashMap;

public class HttpRequest {
	public String url;
	public HashMap headers;
	public int connectTimeout = 15000;
	public int readTimeout = 15000;
	public int totalTimeout = 60000;
	// 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE
	public int method = 0;
	public String body;
	public String formBody;
	public String proxyHost;
	public int proxyPort;
	public String userAgent;
}
