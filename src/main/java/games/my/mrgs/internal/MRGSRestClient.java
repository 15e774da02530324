/*
 * Performs an HTTP request from settings gathered beforehand. Callers add headers and form fields,
 * then call execute, which opens an HttpURLConnection with the configured timeouts and optional
 * SSL socket factory. A body is written only when fields or files exist. The status code, message,
 * body, response headers and any IOException are kept in fields that the getters read afterwards.
 * GET and DELETE pass the PLAIN type, which writes no body content, and POST always sends
 * multipart. An optional HostProvider is told of each 200 response and each IOException.
 */
package games.my.mrgs.internal;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.api.HostProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import util.StreamUtils;

import users.FindResult;

/**
 * Simple HTTP client built on {@link HttpURLConnection}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MRGSRestClient {

    /**
     * toString gives the verb that is passed to setRequestMethod.
     */
    public enum RequestMethod {

        GET {
            @Override
            @NonNull
            public String toString() {
                return "GET";
            }
        },
        POST {
            @Override
            @NonNull
            public String toString() {
                return "POST";
            }
        },
        DELETE {
            @Override
            @NonNull
            public String toString() {
                return "DELETE";
            }
        }
    }

    /**
     * toString gives the Content-Type value. For MULTIPART, contentType adds the boundary
     * parameter.
     */
    public enum POSTType {
        PLAIN {
            @Override
            @NonNull
            public String toString() {
                return "text/plain";
            }
        }, FORM {
            @Override
            @NonNull
            public String toString() {
                return "application/x-www-form-urlencoded";
            }
        },
        MULTIPART {
            @Override
            @NonNull
            public String toString() {
                return "multipart/form-data; charset=utf-8";
            }
        }
    }

    /**
     * Name and value pairs, kept and written in the order they were added.
     */
    private final List<Pair<String, String>> formFields = new ArrayList<>();
    private final List<Pair<String, String>> headers = new ArrayList<>();
    private final List<Pair<String, String>> files = new ArrayList<>();
    private FindResult<OutputStream> pendingOutput = FindResult.empty();
    private List<Pair<String, String>> responseHeaders = new ArrayList<>();
    private final FindResult<SSLSocketFactory> sslSocketFactory;
    @Nullable
    private final HostProvider hostProvider;

    private String responseMessage;
    private String responseBody;
    private int responseCode;
    /**
     * Both timeouts are in milliseconds and are applied in createConnection, so the setters only
     * affect requests executed after they are called.
     */
    private int connectTimeout = 30_000;
    private int readTimeout = 35_000;
    /**
     * Holds the last IOException from performRequest, which isTimeout reads; it is never cleared.
     */
    private IOException exception;
    private final String url;
    /**
     * Fixed when the client is created from the current millisecond time, so the Content-Type
     * header and every body part use the same boundary.
     */
    private final String boundary = "mrgsclient-" + System.currentTimeMillis();

    public MRGSRestClient(@NonNull String url, @Nullable SSLSocketFactory sslSocketFactory, @Nullable HostProvider hostProvider) {
        this.url = url;
        this.sslSocketFactory = FindResult.ofNullable(sslSocketFactory);
        this.hostProvider = hostProvider;
    }

    /**
     * With no fields and no files, no Content-Type is set and no output stream is opened. Write
     * errors are logged here rather than thrown, so performRequest still goes on to read the
     * response code.
     */
    private void writeBody(HttpURLConnection connection, POSTType postType) {
        if (formFields.size() > 0 || files.size() > 0) {
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type", contentType(postType));
            DataOutputStream os = null;
            try {
                os = new DataOutputStream(connection.getOutputStream());
                // PLAIN opens and closes the stream without writing, even when form fields were
                // added.
                switch (postType) {
                    case PLAIN:
                        break;
                    case FORM:
                        writeFormBody(os);
                        break;
                    case MULTIPART:
                        writeMultipartBody(os);
                        break;
                }
            } catch (IOException e) {
                MRGSLog.error("Error adding POST body", e);
            } finally {
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                        MRGSLog.error(e);
                    }
                }
            }
        }
    }

    /**
     * Fields (a,1) and (b,2) become "a=1&b=2". Names and values are written as given with no
     * encoding, and writeBytes keeps only the low eight bits of each char.
     */
    private void writeFormBody(DataOutputStream os) throws IOException {
        Iterator<Pair<String, String>> iterator = formFields.iterator();
        if (iterator.hasNext()) {
            Pair<String, String> param = iterator.next();
            os.writeBytes(param.first);
            os.writeBytes("=");
            os.writeBytes(param.second);
            while (iterator.hasNext()) {
                param = iterator.next();
                os.writeBytes("&");
                os.writeBytes(param.first);
                os.writeBytes("=");
                os.writeBytes(param.second);
            }
        }
    }

    /**
     * All field parts come first, then file parts, then the closing "--" boundary "--" line that
     * ends the multipart body.
     */
    private void writeMultipartBody(DataOutputStream os) throws IOException {
        writeFormFields(os);
        writeFiles(os);
        os.writeBytes("--" + boundary + "--\r\n");
    }

    /**
     * readLine drops line terminators, so the lines are joined without separators ("a\nb" becomes
     * "ab") and the result is trimmed. A read error is logged and whatever text was read so far is
     * returned.
     */
    private static String readStream(InputStream is) {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder result = new StringBuilder();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        }
        return result.toString().trim();
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Applies the process-wide redirect setting to this connection.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }

    private String contentType(POSTType postType) {
        if (postType == POSTType.MULTIPART) {
            // Produces, for example, "multipart/form-data; charset=utf-8;boundary=mrgsclient-"
            // followed by the millisecond count.
            return postType.toString() + ";boundary=" + boundary;
        }
        return postType.toString();
    }

    private HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = openConnection(url);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        // The custom factory is set only for https URLs, where the connection is an
        // HttpsURLConnection, so the cast holds.
        if ("https".equals(url.getProtocol()) && sslSocketFactory.isPresent()) {
            SSLSocketFactory socketFactory = sslSocketFactory.get();
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
        }
        return connection;
    }

    /**
     * Each verb builds a fresh URL from the stored string, so a malformed URL surfaces as
     * MalformedURLException from execute.
     */
    private void doDelete(RequestMethod requestMethod) throws IOException {
        URL deleteUrl = new URL(url);
        HttpURLConnection connection = createConnection(deleteUrl);
        connection.setRequestMethod(requestMethod.toString());
        performRequest(connection, MRGSRestClient.POSTType.PLAIN);
    }

    private void doGet(RequestMethod requestMethod) throws IOException {
        URL getUrl = new URL(url);
        HttpURLConnection connection = createConnection(getUrl);
        connection.setRequestMethod(requestMethod.toString());
        performRequest(connection, MRGSRestClient.POSTType.PLAIN);
    }

    private void doPost(RequestMethod requestMethod, POSTType postType) throws UnsupportedEncodingException, MalformedURLException, IOException {
        URL postUrl = new URL(url);
        HttpURLConnection connection = createConnection(postUrl);
        connection.setRequestMethod(requestMethod.toString());
        performRequest(connection, postType);
    }

    /**
     * Headers are added before writeBody because opening the output stream connects, and request
     * properties cannot be added after that.
     */
    private void performRequest(HttpURLConnection connection, POSTType sendMessageType) {
        MRGSLog.vp("MRGSRestClient performRequest: " + connection.getURL());
        for (Pair<String, String> header : headers) {
            connection.addRequestProperty(header.first, header.second);
        }
        InputStream is = null;
        try {
            writeBody(connection, sendMessageType);
            responseCode = connection.getResponseCode();
            // HttpURLConnection returns -1 when no valid status line is found. Turning that into
            // an IOException sends it down the same failure path as network errors.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            responseMessage = connection.getResponseMessage();
            // Only 200 counts as success. Any other code, including other 2xx codes, leaves
            // responseBody untouched and does not read the error stream.
            if (responseCode == 200) {
                if (hostProvider != null) hostProvider.onRequestSucceeded();
                is = connection.getInputStream();
            }
            if (is != null) {
                if (pendingOutput.isPresent()) {
                    OutputStream stream = pendingOutput.get();
                    StreamUtils.copy(is, stream);
                } else {
                    responseBody = readStream(is);
                }
            }
            // A null key holds the status line and is skipped. Only the first value of each header
            // is kept.
            for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                if (e.getKey() != null) {
                    Pair<String, String> header = new Pair<>(e.getKey(), e.getValue().get(0));
                    responseHeaders.add(header);
                }
            }

        } catch (IOException exception) {
            this.exception = exception;
            if (hostProvider != null) {
                hostProvider.reportHostFailure(url, exception);
            }
        } catch (Throwable t) {
            MRGSLog.error(t.getMessage(), t);
            responseBody = null;
            responseHeaders = null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                connection.disconnect();
            } catch (Exception ex) {
                MRGSLog.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Each file part is named by its field and by File.getName. A missing file throws
     * FileNotFoundException, which writeBody catches and logs, leaving the body cut short.
     */
    private void writeFiles(DataOutputStream outputStream) throws IOException {
        for (Pair<String, String> file : files) {
            String fieldName = file.first;
            File f = new File(file.second);

            InputStream inputStream = new BufferedInputStream(new FileInputStream(f));
            try {
            outputStream.writeBytes("--" + boundary + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + f.getName() + "\"\r\n");
            outputStream.writeBytes("Content-Type: application/octet-stream\r\n");
            outputStream.writeBytes("\r\n");

            StreamUtils.copy(inputStream, outputStream);

            outputStream.writeBytes("\r\n");

            } finally {
                inputStream.close();
            }
        }
    }

    /**
     * Each value is encoded as UTF-8 bytes, while the part headers go through writeBytes.
     */
    private void writeFormFields(DataOutputStream outputStream) throws IOException {
        for (Pair<String, String> param : formFields) {
            outputStream.writeBytes("--" + boundary + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + param.first + "\"\r\n");
            outputStream.writeBytes("\r\n");
            outputStream.write((param.second + "\r\n").getBytes("UTF-8"));
        }
    }

    public void addHeader(String name, String value) {
        headers.add(new Pair<String, String>(name, value));
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    public void addFormField(String name, String value) {
        formFields.add(new Pair<String, String>(name, value));
    }

    /**
     * Only the three verbs are handled, and POST always uses a multipart body.
     */
    public void execute(RequestMethod method) throws IOException {
        switch (method) {
            case GET:
                doGet(method);
                break;
            case POST:
                doPost(method, POSTType.MULTIPART);
                break;
            case DELETE:
                doDelete(method);
                break;
        }
    }

    /**
     * @return the server response message
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * @return the server response; null if an error occurred
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * Returns 0 when no status code was obtained, since that is the field's default.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * True only when the stored IOException is a SocketTimeoutException, whether from connecting
     * or from reading.
     */
    public boolean isTimeout() {
        return exception instanceof SocketTimeoutException;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
