/*
 * Common contract for identifier providers: a blocking lookup that returns an id together with a
 * limit-ad-tracking flag, plus direct accessors for the id, its availability and the tracking
 * state.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public abstract interface AdvertisingIdentifierSource
{
  /**
   * Placeholder ids that callers reject; OpenUdidManager skips any stored or fetched id found in
   * this list and keeps searching.
   */
  public static final List INVALID_IDS = Arrays.asList(new String[] { "00000000-0000-0000-0000-000000000000", "0000-0000" });
  
  /**
   * May block and fail in many ways; OpenUdidManager retries only on TimeoutException and gives up
   * on every other failure.
   */
  public abstract AdvertisingInfo getAdvertisingInfo(Context context)
    throws Settings.SettingNotFoundException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException, IOException, InterruptedException, ExecutionException, TimeoutException;
  
  public abstract String getId();
  
  public abstract boolean isAdTrackingLimited(Context context);
  
  public abstract boolean isAvailable();
  
  public static abstract interface AdvertisingInfo
  {
    public abstract String getId();
    
    public abstract boolean isLimitAdTrackingEnabled();
  }
}
