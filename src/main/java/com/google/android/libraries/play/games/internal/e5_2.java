/*
 * Creates a fresh f5_2 limiter each time a() is called.
 */
package com.google.android.libraries.play.games.internal;

final class e5_2 extends X4_2 {

  @Override
  public final Object a() {
    return new f5_2(null);
  }
}
