/*
 * Builder for ClientInfo messages, which starts each builder from ClientInfo's shared default
 * instance.
 */
package com.google.android.libraries.play.games.internal;

public final class ClientInfoBuilder extends GeneratedBuilder
        implements MessageLiteOrBuilder {
    ClientInfoBuilder(BuilderParent parent) {
        super(ClientInfo.DEFAULT_INSTANCE);
    }
}
