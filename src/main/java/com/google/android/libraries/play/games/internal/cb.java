/*
 * Built around db's shared default zzi; the Aa argument is not used.
 */
package com.google.android.libraries.play.games.internal;

public final class cb extends u8 implements h9 {
  cb(Aa unused) {
    super(db.zzi);
  }
}
