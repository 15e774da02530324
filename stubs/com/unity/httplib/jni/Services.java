// Stand-in for the Unity engine's httplib services (com.unity.httplib.jni.Services): keeps the Java adapters handed to the engine, whose native HTTP client (here a test) then drives them; loads no native code.
package com.unity.httplib.jni;

public final class Services {
    /** The adapters of the last Initialize call, as the engine holds them. */
    public static IHttpUrl url;
    public static IHttpRequestProcessor processor;

    private Services() {}

    public static void Initialize(IHttpUrl httpUrl, IHttpRequestProcessor requestProcessor) {
        url = httpUrl;
        processor = requestProcessor;
    }
}
