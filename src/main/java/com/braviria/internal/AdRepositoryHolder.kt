/*
 * Holds one AdsFileLoader repository so it can be passed around as a single value.
 */
package com.braviria.internal

internal class AdRepositoryHolder(val repository: AdsFileLoader)
