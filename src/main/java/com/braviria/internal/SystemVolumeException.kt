/*
 * A public exception with fixed code 20_010, which can only be constructed within this module.
 */
package com.braviria.internal

public class SystemVolumeException internal constructor(cause: Exception) :
  AdsException(20_010, "Couldn't get system volume", cause)
