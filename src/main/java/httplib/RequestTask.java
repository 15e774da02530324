/*
 * Runs one HttpRequest through HttpClient.performRequest as a Callable, so execute can submit it
 * to the executor and cancel it.
 */
package httplib;

import java.util.concurrent.Callable;

public class RequestTask implements Callable {

	private HttpClient client;
	private HttpRequest request;

	public RequestTask(HttpClient httpClient, HttpRequest requestJni) {

		this.client = httpClient;
		this.request = requestJni;
	}

	@Override
	public HttpResult call() {

		return client.performRequest(request);
	}
}
