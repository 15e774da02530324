/*
 * Performs a request over HttpURLConnection and turns the reply into an HttpResponse, answering
 * the request itself rather than passing it on along the chain. intercept opens and configures the
 * connection with timeouts and an optional SSL socket factory taken from the chain, then copies
 * headers. executeRequest picks the body's media type by method. readResponse writes any body,
 * waits for the status code, collects headers and reads the body text, then closes the stream and
 * disconnects in its finally block. Failures are logged and reach the caller as IOException.
 */
package games.my.mrgs.internal.api;

import android.util.Log;
import android.util.Pair;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.utils.ThreadUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import storage.IoUtils;

final class HttpUrlConnectionInterceptor implements Interceptor {

    /**
     * Fixed once per class load from the clock, so every multipart request in the process carries
     * the same boundary in its Content-Type.
     */
    private static final String multipartBoundary = "mrgsclient-" + System.currentTimeMillis();

    private void writeRequestBody(HttpURLConnection connection, Request request, MediaType requestMediaType) throws IOException {
        if (request.getBody() == null) return;
        // Output is enabled and Content-Type added before getOutputStream, because that call opens
        // the connection and request properties can no longer change afterwards.
        connection.setDoOutput(true);
        connection.addRequestProperty("Content-Type", contentType(requestMediaType));
        try {
            request.getBody().writeTo(connection.getOutputStream());
            // Closing the stream completes the upload before readResponse asks for the status
            // code.
            IoUtils.close(connection.getOutputStream());
        } catch (IOException e) {
            MRGSLog.error("Error adding POST body", e);
            throw e;
        }
    }

    private void addHeaders(HttpURLConnection connection, Request request) {
        for (Pair header : (List<Pair>) request.getHeaders()) {
            connection.addRequestProperty((String) header.first, (String) header.second);
        }
        // Added after the caller's headers, asking the server to close the connection after the
        // reply rather than keep it alive.
        connection.addRequestProperty("Connection", "close");
    }

    private String contentType(MediaType mediaType) {
        // Only multipart gets the boundary parameter, giving the media type followed by
        // ";boundary=mrgsclient-" and the millisecond timestamp.
        if (mediaType == MediaType.MULTIPART_FORM) {
            return mediaType.toString() + ";boundary=" + multipartBoundary;
        }
        return mediaType.toString();
    }

    private HttpURLConnection openConnection2(Interceptor.Chain chain, Request request) throws IOException {
        RequestTimeouts timeouts = request.timeouts;
        // A per-request timeout is used only when it is positive. Zero or a missing
        // RequestTimeouts falls back to the chain's value; for example, request connect 0 and
        // chain 15000 gives 15000 ms.
        long connectTimeout = timeouts != null && timeouts.connectTimeoutMillis() > 0 ? timeouts.connectTimeoutMillis() : chain.connectTimeoutMillis();
        long readTimeout = timeouts != null && timeouts.readTimeoutMillis() > 0 ? timeouts.readTimeoutMillis() : chain.readTimeoutMillis();
        HttpURLConnection connection = (HttpURLConnection) request.getUrl().openConnection();
        // Redirect following comes from the process-wide default set through
        // HttpURLConnection.setFollowRedirects.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        connection.setConnectTimeout((int)connectTimeout);
        connection.setReadTimeout((int)readTimeout);
        connection.setUseCaches(false);
        connection.setRequestMethod(request.getMethod().toString());
        final SSLSocketFactory sslSocketFactory = chain.sslSocketFactory();
        // The chain's socket factory applies only to HTTPS connections; plain HTTP connections
        // ignore it.
        if (sslSocketFactory != null && connection instanceof HttpsURLConnection)
            ((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);
        return connection;
    }

    private HttpResponse readResponse(HttpURLConnection connection, Interceptor.Chain chain, Request request, MediaType mediaType) throws IOException {
        InputStream connectionInputStream = null;
        try {
            writeRequestBody(connection, request, mediaType);
            RequestTimeouts timeouts = request.timeouts;
            // The write timeout bounds the wait for the status code, which starts only after the
            // body has been written. It follows the same rule as the other timeouts: the request's
            // value if positive, otherwise the chain's.
            final long writeTimeout = timeouts != null && timeouts.writeTimeoutMillis() > 0 ? timeouts.writeTimeoutMillis() : chain.writeTimeoutMillis();
            final long startTimestamp = System.currentTimeMillis();
            final int responseCode;
            if (writeTimeout > 0) {
                // Wait for the response code in the background so the wait can be bounded.
                FutureTask<Integer> responseCodeTask = new FutureTask<>(connection::getResponseCode);
                ThreadUtils.invokeInBackground(responseCodeTask);
                // On expiry, get throws TimeoutException, which the Throwable handler wraps in an
                // IOException. The background task is not cancelled; the finally block disconnects
                // the connection.
                responseCode = responseCodeTask.get(writeTimeout, TimeUnit.MILLISECONDS);
            } else {
                responseCode = connection.getResponseCode();
            }
            final long endTimestamp = System.currentTimeMillis();
            // getResponseCode returns -1 when the reply is not valid HTTP.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            // The two timestamps bracket only the wait for the status code, not the body upload or
            // the body read.
            final HttpResponse.Builder builder = new HttpResponse.Builder()
                    .request(request)
                    .code(responseCode)
                    .message(connection.getResponseMessage())
                    .sentRequestAtMillis(startTimestamp)
                    .receivedResponseAtMillis(endTimestamp);
            Set<Map.Entry<String, List<String>>> entries = connection.getHeaderFields().entrySet();
            for (Map.Entry<String, List<String>> entry: entries) {
                // The status line is listed under a null key in getHeaderFields and is skipped.
                // For a repeated header, only its first value is kept.
                if (entry.getKey() != null)
                    builder.addHeader(entry.getKey(), entry.getValue().get(0));
            }
            // Only code 200 reads the normal stream. Every other code reads the error stream,
            // which may be null and then yields an empty body.
            if (responseCode == 200) {
                connectionInputStream = connection.getInputStream();
            } else {
                connectionInputStream = connection.getErrorStream();
            }
            if (connectionInputStream != null) {
                final String result = readStream(connectionInputStream);
                builder.body(result);
            } else {
                builder.body("");
            }
            return builder.build();
        } catch (IOException ioe) {
            MRGSLog.error(ioe.getMessage(), ioe);
            throw ioe;
        } catch (Throwable e) {
            MRGSLog.error(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        } finally {
            // Cleanup errors are logged and swallowed so they never replace the result or the
            // original exception.
            try {
                IoUtils.close(connectionInputStream);
                connection.disconnect();
            } catch (Exception e) {
                MRGSLog.error(e.getMessage(), e);
            }
        }
    }

    private MediaType requestMediaType(Request request) {
        Request.RequestBody requestBody = request.getBody();
        // The body's own content type wins. The request's media type is used when there is no body
        // or the body reports no type.
        if (requestBody != null)
            if (requestBody.contentType() != null ) {
                return requestBody.contentType();
            }
        return request.getMediaType();
    }

    @Override
    public HttpResponse intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // Headers must be added before readResponse writes the body or asks for the status code,
        // since either of those opens the connection.
        HttpURLConnection connection = openConnection2(chain, request);
        addHeaders(connection, request);
        return executeRequest(connection, chain, request);
    }

    public HttpResponse executeRequest(HttpURLConnection connection,
                                          Interceptor.Chain chain,
                                          Request request) throws IOException {
        // GET and DELETE use TEXT_PLAIN, which only matters if a body is present, and POST uses
        // requestMediaType. Any other method fails before anything is sent.
        switch (request.getMethod()) {
            case GET:
            case DELETE:
                return readResponse(connection, chain, request, MediaType.TEXT_PLAIN);

            case POST:
                return readResponse(connection, chain, request, requestMediaType(request));

            default:
                throw new IOException("Unknown request method: " + request.getMethod());
        }
    }

    private static String readStream(InputStream inputStream) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        final StringBuilder all = new StringBuilder();
        try {
            String currentLine;
            // readLine drops line terminators, so lines are joined with no separator; for example,
            // "a\nb" becomes "ab". The joined text is then trimmed.
            while ((currentLine = reader.readLine()) != null) {
                all.append(currentLine);
            }
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
        } finally {
            IoUtils.close(reader);
            IoUtils.close(inputStream);
        }
        return all.toString().trim();
    }
}
