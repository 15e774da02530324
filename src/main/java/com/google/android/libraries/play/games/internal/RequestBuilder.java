/*
 * Builder for Request messages, initialized with the Request shared default instance.
 */
package com.google.android.libraries.play.games.internal;

public final class RequestBuilder extends GeneratedBuilder implements MessageLiteOrBuilder {
  RequestBuilder(RequestParent request) {
    super(Request.DEFAULT_INSTANCE);
  }
}
