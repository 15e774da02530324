// Stand-in for the Unity engine's httplib request processor peer (com.unity.httplib.jni.IHttpRequestProcessor): only the members the project overrides; no native code.
package com.unity.httplib.jni;

public abstract class IHttpRequestProcessor {
    public abstract boolean cancel(int requestId);

    public abstract int makeHeaderContainer();

    public abstract int process(int requestId, byte[] url, byte[] content, int method, byte[] body, byte[] proxyHost,
            int proxyPort, byte[] agent, int headerContainer, int[] oHTTPResult, byte[][] oContentType, byte[][] oBody);

    public abstract boolean reuse(int requestId);

    public abstract boolean setHeader(int headerContainer, byte[] name, byte[] value);
}
