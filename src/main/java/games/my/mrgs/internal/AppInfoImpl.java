/*
 * Holds application identity and session accounting for the SDK. Package, label, version, build
 * and installer values are read lazily from the Android context and cached, and buildInfoMap
 * gathers them into the map sent with session events. Session time lives in preference counters.
 * sendApplicationRun starts a session and may issue a new session id, updateDayTotals rolls
 * elapsed time over when the day changes, and sendSessionExit adds the elapsed seconds to the
 * totals and sends an exit event. A registration record with register and login times is stored
 * archived, encrypted and Base64-encoded under one preference key.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import app.device.DeviceUtils;

import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.AbstractMap;
import java.util.Map;

import server.AppInfo;

import storage.InstallerUtils;
import storage.StringUtils;

public final class AppInfoImpl extends AppInfo {
  /**
   * Preference key of the stored registration record; saveInfo and registerOrLoginApplication use
   * the same literal.
   */
  private static final String APP_INFO_KEY_NAME = "MRGServiceApplication";
  private String packageName;
  private String applicationLabel;
  private String versionName;
  private String versionCode;
  private String appId;
  private String appKey;
  private String installerSource;
  /**
   * Current session id; it stays the same across runs until generateNewSessionId replaces it.
   */
  private String sessionId = "";
  /**
   * Start of the current session in seconds; sendSessionExit, updateDayTotals and
   * getAllSessionTime measure elapsed time from it.
   */
  private int sessionStartTime = 0;
  /**
   * When set, buildInfoMap adds updateTime under "updated".
   */
  private boolean hasUpdateTime = false;
  private long updateTime = 0L;
  /**
   * Time of the last session exit in seconds, compared with the new start time in
   * sendApplicationRun.
   */
  private int lastCheckTime = 0;
  private volatile boolean ready = false;

  public AppInfoImpl() {
    this.installerSource = null;
  }

  /**
   * Session events carry the info map without the version and build keys; the full map is still
   * available from buildInfoMap.
   */
  private static MRGSMap getAppInfoWithoutVersion(AppInfoImpl appInfo) {
    var mrgsMap = appInfo.buildInfoMap();
    mrgsMap.remove("applicationVersion");
    mrgsMap.remove("applicationBuild");
    return mrgsMap;
  }

  @Override
  public String getAppId() {
    return appId != null ? appId : "";
  }

  @Override
  public String getAppKey() {
    return appKey != null ? appKey : "";
  }

  @Override
  public String getVersionCode() {
    // The value is cached after the first successful read. A missing context or PackageManager
    // returns null without caching, so a later call tries again.
    if (versionCode == null) {
      try {
        Context context = MRGService.getAppContext();
        if (context == null) return null;
        PackageManager pm = context.getPackageManager();
        if (pm == null) return null;
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
        versionCode = info.versionCode + "";
      } catch (PackageManager.NameNotFoundException e) {
        versionCode = null;
      } catch (Throwable e) {
        Log.e("MRGSApplication", "getApplicationBuild " + e.getMessage(), e);
      }
    }
    return versionCode;
  }

  @Override
  public String getApplicationLabel() {
    // Only a non-empty label counts as cached; an empty one is looked up again.
    if (StringUtils.isNotEmpty(this.applicationLabel)) return this.applicationLabel;

    Context context = MRGService.getAppContext();
    if (context == null) {
      MRGSLog.d("Context is null, looks like MRGService wasn't initialised.");
      return "";
    }

    try {
      PackageManager pm = context.getPackageManager();
      if (pm != null) {
        ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        this.applicationLabel = pm.getApplicationLabel(info).toString();
      }
    } catch (Throwable e) {
      MRGSLog.error("Exception on getApplicationBundleName - " + e.getMessage(), e);
    }

    if (this.applicationLabel != null) {
      return this.applicationLabel;
    }
    return "";
  }

  @Override
  public String getVersionName() {
    if (versionName == null) {
      try {
        Context context = MRGService.getAppContext();
        if (context == null) {
          return null;
        }

        String packageName = context.getPackageName();

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
          return null;
        }

        PackageInfo info = pm.getPackageInfo(packageName, 0);
        versionName = info.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        versionName = null;
      } catch (Throwable e) {
        MRGSLog.error("Exception on getApplicationVersion - " + e.getMessage(), e);
      }
    }

    return versionName;
  }

  @Override
  public String getPackageName2() {
    // Without a context the call below throws; the error is logged, null is returned, and the next
    // call retries.
    if (packageName == null) {
      try {
        packageName = MRGService.getAppContext().getPackageName();
      } catch (Throwable e) {
        MRGSLog.error("getPackageName", e);
      }
    }
    return packageName;
  }

  // On a new day, moves the elapsed session time into the all-time total and resets today's counter
  void updateDayTotals() {
    // The day is checked once without the lock and again inside it, so two threads that both see
    // the day change roll the totals over only once.
    if (MRGSUtils.getInt("currentDayKey", 0) != MRGSUtils.currentDay()) {
      synchronized (this) {
        if (MRGSUtils.getInt("currentDayKey", 0) != MRGSUtils.currentDay()) {
          // Elapsed time of the current session: start 1000 and now 4600 add 3600 seconds to
          // allSessionKey. Values above a day or below zero count as 0.
          float todaySec = MRGSUtils.currentTimeSeconds() - sessionStartTime;
          if (todaySec > 86400 || todaySec < 0) {
            todaySec = 0;
          }
          var allSec = (int) (MRGSUtils.getInt("allSessionKey", 0) + todaySec);

          // Restarting the session clock here keeps sendSessionExit from counting the same seconds
          // again.
          sessionStartTime = MRGSUtils.currentTimeSeconds();

          MRGSUtils.putInt("todaySessionKey", 0);
          MRGSUtils.putInt("allSessionKey", allSec);
          MRGSUtils.putInt("currentDayKey", MRGSUtils.currentDay());
        }
      }
    }
  }

  void sendSessionExit() {
    var curTime = MRGSUtils.currentTimeSeconds();
    // Example: start 1000, exit 1600, and stored totals 5000 and 200 become 5600 and 800, with 600
    // sent as the session length.
    var sessionSec = curTime - sessionStartTime;
    // Recorded so the next sendApplicationRun measures the pause from this exit.
    lastCheckTime = curTime;
    var allSec = MRGSUtils.getInt("allSessionKey", 0) + sessionSec;
    var todaySec = MRGSUtils.getInt("todaySessionKey", 0) + sessionSec;

    MRGSUtils.putInt("allSessionKey", allSec);
    MRGSUtils.putInt("todaySessionKey", todaySec);

    // The event has a GET part naming the action and a POST part with the three session counters
    // and the app info.
    var pattern = new MRGSMap();
    var getMap = new MRGSMap("action", "applicationExit");
    pattern.put("GET", getMap);
    var postMap = new MRGSMap();
    postMap.addObject("session", (Object) sessionSec);
    postMap.addObject("allSession", (Object) allSec);
    postMap.addObject("todaySession", (Object) todaySec);
    var appInfoMap = getAppInfoWithoutVersion(this);
    postMap.addObject("application", appInfoMap);
    pattern.put("POST", postMap);
    MRGSTransferManager.send(pattern);
  }

  void sendApplicationRun() {
    SelfDiagnostics.monitor.startApplicationRunCheck();
    sessionStartTime = MRGSUtils.currentTimeSeconds();
    // A pause of five minutes or more starts a new session
    if (sessionStartTime - lastCheckTime >= 300) {
      generateNewSessionId();
    }

    // On a new day today's counter is zeroed; unlike updateDayTotals, nothing is added to the
    // all-time total here.
    if (MRGSUtils.getInt("currentDayKey", 0) != MRGSUtils.currentDay()) {
      MRGSUtils.putInt("todaySessionKey", 0);
      MRGSUtils.putInt("currentDayKey", MRGSUtils.currentDay());
    }

    SelfDiagnostics.monitor.markDeviceIdSet();

    // Computed before device info is collected. When no readable registration record exists,
    // getRegisterTime returns -1, so the launch counts as first.
    boolean isFirstLaunch = getRegisterTime() <= 0;
    // The event is built and sent inside the callback once device info is available, and the run
    // check is stopped just before sending.
    DeviceUtils.collectDeviceInfo((Consumer<Map>) info -> {
      MRGSMap pattern = new MRGSMap();
      var getMap = new MRGSMap("action", "applicationRun");
      pattern.put("GET", getMap);
      MRGSMap postMap = new MRGSMap();
      postMap.putAll(info);
      AbstractMap appInfoMap = getAppInfoWithoutVersion(this);
      if (isFirstLaunch) {
        appInfoMap.put("isFirstLaunch", 1);
      }

      postMap.addObject("application", appInfoMap);
      pattern.put("POST", postMap);

      SelfDiagnostics.monitor.stopApplicationRunCheck();

      MRGSTransferManager.send(pattern);
    });
  }

  private void generateNewSessionId() {
    sessionId = MRGSUtils.generateSessionId();
    MRGSLog.d("generateNewSessionId: " + getSessionId());
  }

  public MRGSMap buildInfoMap() {
    var pattern = new MRGSMap();
    // Each key is added only when its value is available; the label fills both the bundle name and
    // display name keys.
    if (getPackageName2() != null) {
      pattern.put("applicationBundleIdentifier", getPackageName2());
    }
    var bundleName = getApplicationLabel();
    if (StringUtils.isNotEmpty(bundleName)) {
      pattern.put("applicationBundleName", bundleName);
      pattern.put("applicationBundleDisplayName", bundleName);
    }
    if (getVersionName() != null) {
      pattern.put("applicationVersion", getVersionName());
    }
    if (getVersionCode() != null) {
      pattern.put("applicationBuild", getVersionCode());
    }
    var installerSource = getInstallerSource();
    if (StringUtils.isNotEmpty(installerSource)) {
      pattern.put("installerSource", installerSource);
    }
    String legalStatus = MRGSUtils.getLegalStatus();
    if (StringUtils.isNotEmpty(legalStatus)) {
      pattern.put("legalStatus", legalStatus);
    }
    if (hasUpdateTime) {
      pattern.put("updated", updateTime);
    }
    return pattern;
  }

  public long getRegisterTime() {
    // Reads the registration record and turns its seconds into milliseconds, e.g. 1,700 becomes
    // 1,700,000. The cast to long comes before the multiply, so the product cannot overflow int.
    String encryptedInfo = MRGSUtils.getString(APP_INFO_KEY_NAME, null);
    try {
      var pattern = loadStoredInfo(encryptedInfo);

      Integer registerTime;
      registerTime = (Integer) pattern.get("applicationRegisterTime");
      return (long) registerTime * 1000;
    } catch (NullPointerException e) {
      return -1L;
    }
  }

  private MRGSMap loadStoredInfo(String encryptedInfo) {
    return loadStoredInfo(encryptedInfo, EncodedStrings.decodeString(EncodedStrings.encodedString4));
  }

  private MRGSMap loadStoredInfo(String encryptedInfo, String key) {
    var encryptionKey = key.getBytes();
    // Reverses saveInfo: Base64 decode, decrypt, then unarchive. Anything other than an MRGSMap
    // gives null.
    Object pattern = MRGSArchive.unarchive(MRGSUtils.decrypt(Base64.decode(encryptedInfo, Base64.DEFAULT), encryptionKey));
    return pattern instanceof MRGSMap ? (MRGSMap) pattern : null;
  }

  public String getInstallerSource() {
    // A cached value is returned without another lookup, including the empty string stored for an
    // unknown installer.
    if (this.installerSource != null) {
      return this.installerSource;
    }

    String result;
    Context context = MRGService.getAppContext();
    // Without a context null is returned and nothing is cached, so a later call tries again.
    if (context == null) {
      MRGSLog.d("MRGSApplication couldn't get installer package name, cause: Context is null.");
      result = null;
    } else {
      String packageName = InstallerUtils.getInstallerPackageName(context);
      if (packageName == null) {
        packageName = "";
      }

      this.installerSource = packageName;
      result = packageName;
    }

    return result;
  }

  private void saveInfo(MRGSMap pattern) {
    saveInfo(pattern, EncodedStrings.decodeString(EncodedStrings.encodedString4));
  }

  private void saveInfo(MRGSMap mrgsMap, String key) {
    // Archives the map, encrypts the bytes and stores them Base64-encoded, the order that
    // loadStoredInfo undoes.
    byte[] compressedData = MRGSArchive.archive(mrgsMap).toByteArray();
    compressedData = MRGSUtils.encrypt(compressedData, key.getBytes());
    MRGSUtils.putString("MRGServiceApplication", Base64.encodeToString(compressedData, Base64.DEFAULT));
  }

  /**
   * The chooser's pick (MRGSShareBroadcastReceiver) and the proxy's result (ShareResultReceiver)
   * both report; the first one clears the one-shot listener and reaches the callback.
   */
  @Override
  public void share(Activity activity, MRGSShareOptions options, BiConsumer<MRGSShareResult, MRGSError> callback) {
    ShareResultReceiver receiver = new ShareResultReceiver();
    receiver.callback = (result, error) -> {
      if (MRGSShareBroadcastReceiver.shareResultListener != null) {
        MRGSShareBroadcastReceiver.shareResultListener = null;
        callback.accept((MRGSShareResult) result, (MRGSError) error);
      }
    };
    // Set before the proxy starts, so a result from either receiver finds the listener in place.
    MRGSShareBroadcastReceiver.shareResultListener = (BiConsumer) callback;
    Bundle data = new Bundle();
    data.putParcelable("options", options);
    data.putParcelable("resultReceiver", receiver);
    // Options and result receiver travel to the proxy activity in one Bundle under the "data"
    // extra.
    activity.startActivity(new Intent(activity, MRGSShareActivityProxy.class).putExtra("data", data));
  }

  public String getSessionId() {
    return sessionId;
  }

  public int getAllSessionTime() {
    // Stored all-time total plus the running session: 5000 stored and a session started 120
    // seconds ago give 5120.
    return MRGSUtils.getInt("allSessionKey", 0) + MRGSUtils.currentTimeSeconds() - sessionStartTime;
  }

  // Returns true only when the application is registered for the first time
  synchronized boolean registerOrLoginApplication() {
    int currentTime = MRGSUtils.currentTimeSeconds();
    String storedInfo = MRGSUtils.getString("MRGServiceApplication", null);
    // An existing record only gets its login time updated. A record that cannot be read is left
    // untouched, and either way the result is false.
    if (storedInfo != null) {
      MRGSMap mrgsMap = loadStoredInfo(storedInfo);
      if (mrgsMap != null) {
        mrgsMap.addObject("applicationLoginTime", currentTime);
        saveInfo(mrgsMap);
      }

      return false;
    } else {
      // A new record stores the bundle id, with register and login times set to the same current
      // second.
      MRGSMap appInfo = new MRGSMap();
      appInfo.addObject("applicationBundleIdentifier", getPackageName2());
      appInfo.addObject("applicationRegisterTime", currentTime);
      appInfo.addObject("applicationLoginTime", currentTime);
      saveInfo(appInfo);
      return true;
    }
  }

  /**
   * Until set, getAppId and getAppKey return empty strings instead of null.
   */
  void setAppId(String appId) {
    this.appId = appId;
  }

  void setAppKey(String appKey) {
    this.appKey = appKey;
  }
}
