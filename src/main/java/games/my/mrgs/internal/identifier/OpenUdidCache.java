/*
 * Reads and writes the open UDID in the open_udid_cache preference store. OpenUdidManager reads it
 * first when it looks up a UDID, and saves each newly chosen UDID here.
 */
package games.my.mrgs.internal.identifier;

import android.content.SharedPreferences;

import storage.PreferenceStorage;

final class OpenUdidCache
{
  private SharedPreferences getPreferences()
  {
    return PreferenceStorage.getPreferences("open_udid_cache");
  }
  
  // A value stored under the empty key is moved to the "openUdid" key.
  private String readLegacyUdid(SharedPreferences preferences)
  {
    String udid = preferences.getString("", null);
    if (udid != null) {
      storeUdid(udid);
    }
    return udid;
  }
  
  String readStoredUdid()
  {
    SharedPreferences preferences = getPreferences();
    // The openUdid key takes priority; the empty key is read only when openUdid holds nothing.
    String stored = preferences.getString("openUdid", null);
    String udid = stored;
    if (stored == null) {
      udid = readLegacyUdid(preferences);
    }
    return udid;
  }
  
  void storeUdid(String udid)
  {
    // apply updates the in-memory preferences at once and writes to disk asynchronously, so a read
    // right after this sees the new value.
    getPreferences().edit().putString("openUdid", udid).apply();
  }
}
