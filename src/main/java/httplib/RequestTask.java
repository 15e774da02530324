package httplib;

import java.util.concurrent.Callable;

/**
 * Runs one performRequest on a pool thread. Exceptions it throws surface in execute as
 * ExecutionException.
 */
public class RequestTask implements Callable {

	private HttpClient2 client;
	private HttpRequest request;

	public RequestTask(HttpClient2 httpClient2, HttpRequest requestJni) {

		this.client = httpClient2;
		this.request = requestJni;
	}

	@Override
	public HttpResult call() {

		return client.performRequest(request);
	}
}
