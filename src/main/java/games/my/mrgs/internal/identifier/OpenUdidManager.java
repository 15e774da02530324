/*
 * Produces one device UDID and hands it to callers through a Consumer. getOpenUdid answers at once
 * from memory. Otherwise it queues a lookup on a single-thread executor that tries, in order, the
 * stored value, a UDID shared by another application, the Huawei manager's id, the Android
 * manager's id and a generated device id, saving each new choice in OpenUdidCache. Both identifier
 * managers must be initialized first. setPlatform and setSkipAndroidId affect only lookups that
 * reach generation.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.utils.optional.Consumer;
import sharing.SharedUdidClient;
import storage.ExecutorUtils;
import storage.StringUtils;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class OpenUdidManager
{
  private static final String  TAG            = "d";
  private static OpenUdidManager instance       = null;
  private static final long    RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(3L);
  /**
   * One thread runs lookups in order, so a request queued behind a running lookup finds the udid
   * that lookup set and returns it without searching again.
   */
  private final        ExecutorService      executor       = Executors.newSingleThreadExecutor();
  boolean                                   skipAndroidId  = false;
  private final        OpenUdidCache        cache          = new OpenUdidCache();
  private              MRGSPlatform         platform;
  /**
   * volatile because the executor thread writes it and caller threads read it; once set, it is the
   * answer for the rest of the process.
   */
  private volatile     String               udid;
  
  private OpenUdidManager() {}
  
  /**
   * Runs the consumer on the main thread when the request came from there, otherwise directly on
   * the executor thread.
   */
  private void deliver(final Consumer consumer, final String value, final boolean onMainThread)
  {
    if (onMainThread) {
      ExecutorUtils.runOnMainThread(new Runnable()
      {
        @Override
        public void run()
        {
          consumer.accept(value);
        }
      });
    } else {
      consumer.accept(value);
    }
  }
  
  private static String getFacebookCloudId()
  {
    // Saved under fbid on the first call as a random UUID and returned from there on every later
    // call.
    String id = MRGSUtils.getString("fbid", null);
    if (id == null)
    {
      id = UUID.randomUUID().toString();
      MRGSUtils.putString("fbid", id);
    }
    return id;
  }
  
  private static String getAndroidId(Context context)
  {
    String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
    // Null becomes an empty string, which the length check in generateOpenUdid then rejects.
    if (androidId == null) {
      androidId = "";
    }
    return androidId;
  }
  
  private static String getMediaDrmId()
  {
    MediaDrm mediaDrm = null;
    try
    {
      UUID schemeUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
      mediaDrm = new MediaDrm(schemeUuid);
      // Hashes the DRM device property into a name-based UUID, so the result always has UUID
      // format whatever the property's length.
      String deviceId = UUID.nameUUIDFromBytes(mediaDrm.getPropertyByteArray("deviceUniqueId")).toString();
      return deviceId;
    }
    catch (Exception exception)
    {
      // Any failure yields null, and generateOpenUdid then falls back to a random UUID.
      MRGSLog.error("Couldn't generate device id with MediaDrm, cause: " + exception);
    }
    finally
    {
      // Once the DRM object exists it is released on every path, including return and exception.
      if (mediaDrm != null) {
        if (Build.VERSION.SDK_INT >= 28) {
          mediaDrm.release();
        } else {
          mediaDrm.release();
        }
      }
    }
    return null;
  }
  
  public static OpenUdidManager getInstance()
  {
    OpenUdidManager manager = instance;
    if (manager == null) {
      synchronized (OpenUdidManager.class)
      {
        manager = instance;
        if (manager == null)
        {
          manager = new OpenUdidManager();
          instance = manager;
        }
        return manager;
      }
    }
    return manager;
  }
  
  // Tries the stored value, another application's UDID, the advertising id, the vendor id and finally a device id.
  private void retrieveOpenUdid(final Context context, final Consumer consumer)
  {
    // Captured before the hop to the executor, because inside the task the current thread is
    // always the executor's.
    final boolean onMainThread = ExecutorUtils.isMainThread();
    executor.submit(new Runnable()
    {
      @Override
      public void run()
      {
        if (udid != null) {
          deliver(consumer, udid, onMainThread);
          return;
        }
        String stored = cache.readStoredUdid();
        // A stored placeholder from INVALID_IDS is ignored; the search goes on, and the new choice
        // then overwrites the placeholder.
        if ((stored != null) && (!AdvertisingIdentifierSource.INVALID_IDS.contains(stored)))
        {
          udid = stored;
          MRGSLog.d(TAG + "#retrieveOpenUDID, was restored from storage: " + udid);
          deliver(consumer, udid, onMainThread);
          return;
        }
        try
        {
          // Errors from the sharing client are logged, and the search continues with the
          // identifier managers.
          SharedUdidClient client = SharedUdidClient.getInstance(context);
          if (client.isAvailable())
          {
            String sharedUdid = client.getUdid();
            if (StringUtils.isNotEmpty(sharedUdid))
            {
              MRGSLog.d(TAG + "#retrieveOpenUDID, got UDID from another application");
              udid = sharedUdid;
              cache.storeUdid(udid);
              deliver(consumer, udid, onMainThread);
              return;
            }
          } else {
            MRGSLog.d(TAG + "#retrieveOpenUDID, shared udid service is not available.");
          }
        }
        catch (Throwable throwable)
        {
          MRGSLog.d(TAG + "#retrieveOpenUDID, get shared udid failed, cause: " + throwable);
        }
        // Both managers must be initialized. Otherwise the consumer receives null and udid stays
        // unset, so a later request repeats the whole search.
        if ((HuaweiIdentifierManager.isInitialized()) && (AndroidIdentifierManager.isInitialized()))
        {
          // Each getAdvertisingId call can block this executor thread through up to 18 seconds of
          // retry sleeps, plus the time of the lookups themselves.
          String advertisingId = getAdvertisingId(context, HuaweiIdentifierManager.getInstance(), 0);
          if ((StringUtils.isNotEmpty(advertisingId)) && (!AdvertisingIdentifierSource.INVALID_IDS.contains(advertisingId)))
          {
            udid = advertisingId;
            MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from advertising id: " + udid);
            cache.storeUdid(udid);
            deliver(consumer, udid, onMainThread);
          }
          else
          {
            String vendorId = getAdvertisingId(context, AndroidIdentifierManager.getInstance(), 0);
            if ((StringUtils.isNotEmpty(vendorId)) && (!AdvertisingIdentifierSource.INVALID_IDS.contains(vendorId)))
            {
              udid = vendorId;
              MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from vendor id: " + udid);
              cache.storeUdid(udid);
              deliver(consumer, udid, onMainThread);
            }
            else
            {
              // The last step always produces a value: either the Facebook Cloud id or
              // generateOpenUdid, which ends with a random UUID.
              udid = getDeviceId(context);
              cache.storeUdid(udid);
              MRGSLog.d(TAG + "#retrieveOpenUDID, was set from device id: " + udid);
              deliver(consumer, udid, onMainThread);
            }
          }
        }
        else
        {
          MRGSLog.error(TAG + "#retrieveOpenUDID, return null, because MRGService wasn't initialized");
          deliver(consumer, null, onMainThread);
        }
      }
    });
  }
  
  String getDeviceId(Context context)
  {
    if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
      return getFacebookCloudId();
    }
    return generateOpenUdid(context);
  }
  
  public String generateOpenUdid(Context context)
  {
    // A value already generated under OpenUdid is reused, so repeated calls return the same id.
    String udidValue = MRGSUtils.getString("OpenUdid", null);
    if (StringUtils.isNotEmpty(udidValue)) {
      return udidValue;
    }
    if (!skipAndroidId)
    {
      String androidId = getAndroidId(context);
      // Ignores one fixed Android ID value and values that are too short
      if ((!androidId.equals("9774d56d682e549c")) && (androidId.length() >= 15)) {
        udidValue = androidId;
      }
    }
    // Order of sources: the Android ID unless it is skipped or rejected, then the MediaDrm id,
    // then a random UUID. Whichever wins is saved under OpenUdid.
    if (StringUtils.isEmpty(udidValue)) {
      udidValue = getMediaDrmId();
    }
    if (StringUtils.isEmpty(udidValue)) {
      udidValue = UUID.randomUUID().toString();
    }
    MRGSUtils.putString("OpenUdid", udidValue);
    return udidValue;
  }
  
  public void getOpenUdid(Context context, Consumer consumer)
  {
    if (udid != null) {
      // When udid is already set, the consumer runs synchronously on the caller's thread;
      // otherwise it runs later on the main thread or the executor thread.
      consumer.accept(udid);
    } else {
      retrieveOpenUdid(context, consumer);
    }
  }
  
  public void setSkipAndroidId(boolean skip) {
    skipAndroidId = skip;
  }
  
  public void setPlatform(MRGSPlatform platform)
  {
    this.platform = platform;
  }
  
  String getAdvertisingId(Context context, AdvertisingIdentifierSource source, int attempt)
  {
    String sourceName = source.getClass().getSimpleName();
    try
    {
      return source.getAdvertisingInfo(context).getId();
    }
    catch (TimeoutException exception)
    {
      // Only timeouts retry. Attempts 0, 1 and 2 sleep 3000, 6000 and 9000 ms before trying again,
      // so there are at most four lookups; a timeout on attempt 3 is logged and null is returned.
      if (attempt < 3)
      {
        int nextAttempt = attempt + 1;
        ExecutorUtils.sleep(RETRY_DELAY_MS * nextAttempt);
        return getAdvertisingId(context, source, nextAttempt);
      }
      MRGSLog.error(sourceName + " Couldn't retrieve id, because of timeout", exception);
    }
    catch (Exception exception)
    {
      // Other exceptions, and missing classes below, return null at once with no retry.
      MRGSLog.error(sourceName + " Couldn't retrieve id", exception);
    }
    catch (NoClassDefFoundError error)
    {
      MRGSLog.error(sourceName + " don't have dependencies", error);
    }
    return null;
  }
}
