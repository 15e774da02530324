/*
 * Accepts only 0, 1 and 2 and returns false for any other int; the single shared instance is a.
 */
package com.google.android.libraries.play.games.internal;

final class cd implements E8 {
  static final E8 a = new cd();

  private cd() {
  }

  @Override
  public final boolean zza(int value) {
    switch (value) {
      default:
        return false;
      case 0:
      case 1:
      case 2:
      break;
    } 
    return true;
  }
}
