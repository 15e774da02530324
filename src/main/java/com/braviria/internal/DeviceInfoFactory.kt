/*
 * Builds a new DeviceInfo on every get call. Its context, params, id providers and billing country
 * provider are each fetched from their providers at that moment.
 */
package com.braviria.internal

import android.content.Context
import com.braviria.BraviriaParams
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.Provider

class DeviceInfoFactory(
  module: SdkModule,
  private val contextProvider: Factory<Context>,
  private val paramsProvider: Factory<BraviriaParams>,
  private val idProvidersProvider: Provider<IdProviders>,
  private val googleStoreProvider: Provider<BillingCountryCodeProvider>,
) : Factory<DeviceInfo> {
  /**
   * checkNotNullFromProvides throws if the built value is null.
   */
  override fun get(): DeviceInfo =
      Preconditions.checkNotNullFromProvides(DeviceInfo(contextProvider.get(), paramsProvider.get(),
      idProvidersProvider.get(), googleStoreProvider.get()))
}
