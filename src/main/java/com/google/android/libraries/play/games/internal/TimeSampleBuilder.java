/*
 * Builder for TimeSample messages, started from the TimeSample shared default instance.
 */
package com.google.android.libraries.play.games.internal;

public final class TimeSampleBuilder extends GeneratedLiteBuilder implements MessageLiteOrBuilder {
  TimeSampleBuilder(ElementStreamFactory parent) {
    super(TimeSample.DEFAULT_INSTANCE);
  }
}
