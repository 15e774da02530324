/*
 * Builds a new PrefsHolder from the ContextInfoProvider's value on every get call and wraps it
 * with r4.e_2.d.
 */
package com.braviria.internal

internal class SharedPreferencesProvider(
  module: SdkModule,
  private val sharedPreferencesProvider: ContextInfoProvider
) : r4.c_2<PrefsHolder> {

  override fun get() = r4.e_2.d(
    PrefsHolder(sharedPreferencesProvider.get())
  )
}
