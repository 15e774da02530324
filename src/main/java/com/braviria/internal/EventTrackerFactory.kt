/*
 * Creates a new EventTracker on each get call from the ad config and the message sending queue.
 * Both are fetched from their providers at that moment.
 */
package com.braviria.internal

import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.Provider

class EventTrackerFactory(
  module: SdkModule,
  private val sdkConfigProvider: Provider<AdConfig>,
  private val sendingQueueProvider: Provider<MessageSendingQueue>,
) : Factory<EventTracker> {
  override fun get(): EventTracker = Preconditions.checkNotNullFromProvides(
      EventTracker(sdkConfigProvider.get(), sendingQueueProvider.get()))
}
