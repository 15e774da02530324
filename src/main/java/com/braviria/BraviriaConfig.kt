package com.braviria

/**
 * Settings of the SDK that the host app may change before [Braviria.initialize]: debug logging
 * and the address of the ad server (host, optionally with a scheme and port, and a path prefix).
 * The server's remote config may point the SDK at another host for the running session.
 */
public class BraviriaConfig {
    public var debugEnabled: Boolean = false
    public var apiHost: String = ""
    public var apiUrlPrefix: String = ""
}
