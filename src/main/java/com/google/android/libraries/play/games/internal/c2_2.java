/*
 * Accepts only the integers 0 through 3 and returns false for every other value; the single shared
 * instance is a.
 */
package com.google.android.libraries.play.games.internal;

final class c2_2 implements E8 {
  static final E8 a = new c2_2();

  private c2_2() {
  }

  @Override
  public final boolean zza(int value) {
    switch (value) {
      default:
        return false;
      case 0:
      case 1:
      case 2:
      case 3:
        break;
    } 
    return true;
  }
}
