/*
 * Lazily created singleton that forwards each AdvertisingIdentifierSource call to a delegate that
 * init chooses from the platform. The delegate is the app-set-id provider on Android, the OAID
 * provider on Huawei, and an empty provider on other platforms or when disabled. init also starts
 * one background lookup through the delegate, discards its result and only logs failures. Until
 * init runs the delegate is null, so the boolean and id accessors report false or null, and
 * getAdvertisingInfo needs init to have run first.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.utils.ThreadUtils;
import app.identifier.AppSetIdProvider;
import app.identifier.OaidProvider;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class AndroidIdentifierManager
  implements AdvertisingIdentifierSource
{
  private static final String TAG = "f";
  /**
   * volatile, together with the double-checked locking in getInstance, so every thread sees a
   * fully constructed instance.
   */
  private static volatile AndroidIdentifierManager instance;
  /**
   * volatile so that a delegate set by init on one thread is seen by background and caller
   * threads; null means init has not run.
   */
  private volatile AdvertisingIdentifierSource source;
  
  AndroidIdentifierManager() {}
  
  private static AdvertisingIdentifierSource createSource(MRGSPlatform platform)
  {
    if (platform == MRGSPlatform.ANDROID) {
      return AppSetIdProvider.getInstance();
    }
    if (platform == MRGSPlatform.HUAWEI) {
      return OaidProvider.getInstance();
    }
    return new EmptyAdvertisingProvider();
  }
  
  public static AdvertisingIdentifierSource getInstance()
  {
    AndroidIdentifierManager manager = instance;
    if (manager == null) {
      synchronized (AndroidIdentifierManager.class)
      {
        manager = instance;
        if (manager == null)
        {
          manager = new AndroidIdentifierManager();
          instance = manager;
        }
        return manager;
      }
    }
    return manager;
  }
  
  public static void init(MRGSPlatform platform, boolean disabled)
  {
    MRGSLog.function();
    AndroidIdentifierManager manager = (AndroidIdentifierManager)getInstance();
    // disabled overrides the platform choice; calling init again replaces the delegate and starts
    // another background lookup.
    if (disabled) {
      manager.source = new EmptyAdvertisingProvider();
    } else {
      manager.source = createSource(platform);
    }
    manager.updateInBackground();
  }
  
  public static boolean isInitialized()
  {
    return ((AndroidIdentifierManager)getInstance()).source != null;
  }
  
  private void updateInBackground()
  {
    ThreadUtils.invokeInBackground(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // Only the side effects of the delegate's lookup matter here; the returned info is
          // discarded.
          AndroidIdentifierManager.this.getAdvertisingInfo(MRGService.getAppContext());
          return;
        }
        catch (Throwable throwable)
        {
          MRGSLog.vp(TAG + "couldn't update, cause: " + throwable.getMessage());
        }
      }
    });
  }
  
  @Override
  public AdvertisingIdentifierSource.AdvertisingInfo getAdvertisingInfo(Context context)
    throws Settings.SettingNotFoundException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException, IOException, InterruptedException, ExecutionException, TimeoutException
  {
    // Throws NullPointerException if init has not run, because source is assigned only there.
    return source.getAdvertisingInfo(context);
  }
  
  @Override
  public boolean isAvailable()
  {
    boolean bool;
    if ((source != null) && (source.isAvailable())) {
      bool = true;
    } else {
      bool = false;
    }
    return bool;
  }
  
  @Override
  public boolean isAdTrackingLimited(Context context)
  {
    boolean bool;
    if ((source != null) && (source.isAdTrackingLimited(context))) {
      bool = true;
    } else {
      bool = false;
    }
    return bool;
  }
  
  @Override
  public String getId()
  {
    Object result = source;
    if (result != null) {
      result = ((AdvertisingIdentifierSource)result).getId();
    } else {
      result = null;
    }
    return (String)result;
  }
}
