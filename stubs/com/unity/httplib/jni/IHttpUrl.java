// Stand-in for the Unity engine's httplib URL codec peer (com.unity.httplib.jni.IHttpUrl): only the members the project overrides; no native code.
package com.unity.httplib.jni;

public abstract class IHttpUrl {
    public abstract byte[] urlDecode(byte[] input);

    public abstract byte[] urlEncode(byte[] input);
}
