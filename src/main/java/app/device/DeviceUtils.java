/*
 * Static helpers that gather device facts and identifiers for the SDK. The Google Play services
 * and Huawei Mobile Services checks are computed once and cached. The identifier availability and
 * info methods each wrap one provider call, log failures and return false or null instead of
 * throwing. getIdentifiers builds a map from those helpers, gated by which services exist.
 * collectDeviceInfo waits for the OpenUDID, then assembles a full device map on an executor task,
 * including getIdentifiers, and hands it to a callback.
 */
package app.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.webkit.WebSettings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import app.advertising.AdvertisingIdHolder;
import app.advertising.AdvertisingIdProvider;
import app.advertising.HuaweiIdProvider;
import app.identifier.AppSetIdProvider;
import app.identifier.OaidProvider;
import storage.ExecutorUtils;
import storage.StringUtils;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.internal.MRGSDeviceImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.AdvertisingIdentifierSource;
import games.my.mrgs.internal.identifier.AndroidIdentifierManager;
import games.my.mrgs.internal.identifier.HuaweiIdentifierManager;
import games.my.mrgs.internal.identifier.OpenUdidManager;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import users.FindResult;

public abstract class DeviceUtils {

	/**
	 * Cached user agent, which stays empty until a lookup yields a non-null string.
	 * userAgentAttempts counts lookups made under the lock and is capped at 3.
	 */
	private static FindResult userAgentCache = FindResult.empty();
	private static int userAgentAttempts = 0;

	/**
	 * Tri-state caches where null means not yet checked. volatile lets the unlocked first read in
	 * the double-checked pattern see a value written under the lock.
	 */
	private static volatile Boolean hasGmsCache = null;
	private static volatile Boolean hasHmsCache = null;
	/**
	 * When true, getAndroidId2 returns null without asking MRGSDevice.
	 */
	public static boolean androidIdBlocked;

	/**
	 * False when getMrgsId gives null or empty, including when the service lookup throws.
	 */
	public static boolean hasMrgsId() {
		return StringUtils.isNotEmpty(getMrgsId());
	}

	public static boolean hasGooglePlayServices() {
		Boolean result = hasGmsCache;
		// Double-checked: re-reading under the lock stops two threads from both querying
		// GoogleApiAvailability.
		if (result == null) {
			synchronized (DeviceUtils.class) {
				result = hasGmsCache;
				if (result == null) {
					try {
						Context context = MRGService.getAppContext();
						result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
						hasGmsCache = result;
					} catch (Throwable t) {
						// A failure is cached as false, so later calls return false without
						// checking again.
						result = hasGmsCache = Boolean.FALSE;
						MRGSLog.warning("Couldn't check Google services on this device, cause: " + t);
					}
				}
			}
		}
		return result;
	}

	public static boolean hasHuaweiMobileServices() {
		Boolean result = hasHmsCache;
		// Same cached, double-checked pattern as hasGooglePlayServices, with failures also cached
		// as false.
		if (result == null) {
			synchronized (DeviceUtils.class) {
				result = hasHmsCache;
				if (result == null) {
					try {
						Context context = MRGService.getAppContext();
						result = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == com.huawei.hms.api.ConnectionResult.SUCCESS;
						hasHmsCache = result;
					} catch (Throwable t) {
						result = hasHmsCache = Boolean.FALSE;
						MRGSLog.warning("Couldn't check Huawei services on this device, cause: " + t);
					}
				}
			}
		}
		return result;
	}

	public static boolean hasVendorId() {
		String vendorId = AndroidIdentifierManager.getInstance().getId();
		// A null id, or one contained in AdvertisingIdentifierSource.a, counts as no vendor id.
		return vendorId != null && !AdvertisingIdentifierSource.INVALID_IDS.contains(vendorId);
	}

	/**
	 * Returns the provider's isAdTrackingLimited answer, or false if getting the context or the
	 * call throws. The other is*Available methods follow this shape with their own providers.
	 */
	public static boolean isAmazonAdIdAvailable() {
		try {
			Context context = MRGService.getAppContext();
			return AdvertisingIdProvider.INSTANCE.isAdTrackingLimited(context);
		} catch (Throwable e) {
			MRGSLog.error("isAfidAvailable failed", e);
		}
		return false;
	}

	public static boolean isAppSetIdAvailable() {
		try {
			Context context = MRGService.getAppContext();
			return AppSetIdProvider.getInstance().isAdTrackingLimited(context);
		} catch (Throwable e) {
			MRGSLog.error("isAsidAvailable", e);
		}
		return false;
	}

	public static boolean isGoogleAdIdAvailable() {
		try {
			Context context = MRGService.getAppContext();
			return AdvertisingIdHolder.getInstance().isAdTrackingLimited(context);
		} catch (Throwable e) {
			MRGSLog.error("isGaidAvailable", e);
		}
		return false;
	}

	/**
	 * Any reachability value other than 0 counts as reachable, and an exception counts as
	 * unreachable.
	 */
	public static boolean isReachable() {
		try {
			return MRGSDevice.getInstance().getReachability() != 0;
		} catch (Exception ignored) {
			return false;
		}
	}

	public static boolean isOaidAvailable() {
		try {
			Context context = MRGService.getAppContext();
			return HuaweiIdProvider.getInstance().isAdTrackingLimited(context);
		} catch (Throwable e) {
			MRGSLog.error("isOaidAvailable", e);
		}
		return false;
	}

	public static boolean isOdidAvailable2() {
		try {
			Context context = MRGService.getAppContext();
			return OaidProvider.getInstance().isAdTrackingLimited(context);
		} catch (Throwable e) {
			MRGSLog.error("isOdidAvailable(", e);
		}
		return false;
	}

	public static boolean isTestDevice2() {
		try {
			return MRGService.getInstance().isTestDevice();
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * deviceHasGms and deviceHasHms are always put. Google keys (gaid, gaidLatStatus, appSetId)
	 * are added only with GMS, and Huawei keys (oaid, oaidLatStatus, odid) only with HMS. Amazon
	 * keys are checked regardless of either. For example, a device with GMS and no HMS whose calls
	 * succeed yields deviceHasGms true, gaid, gaidLatStatus, appSetId and deviceHasHms false, plus
	 * Amazon keys if that provider answers true.
	 */
	public static Map getIdentifiers() {
		Map map = new HashMap();

		boolean hasGoogle = DeviceUtils.hasGooglePlayServices();
		map.put("deviceHasGms", hasGoogle);
		if (hasGoogle) {
			if (DeviceUtils.isGoogleAdIdAvailable()) {
				AdvertisingIdentifierSource.AdvertisingInfo gaidInfo = getGoogleAdIdInfo();
				// A null info, whether returned by the provider or caused by a logged throw,
				// leaves these keys out.
				if (gaidInfo != null) {
					map.put("gaid", gaidInfo.getId());
					map.put("gaidLatStatus", gaidInfo.isLimitAdTrackingEnabled());
				}
			}
			if (DeviceUtils.isAppSetIdAvailable()) {
				AdvertisingIdentifierSource.AdvertisingInfo asidInfo = DeviceUtils.getAppSetIdInfo();
				if (asidInfo != null) {
					map.put("appSetId", asidInfo.getId());
				}
			}
		}

		boolean hasHuawei = DeviceUtils.hasHuaweiMobileServices();
		map.put("deviceHasHms", hasHuawei);
		if (hasHuawei) {
			if (DeviceUtils.isOaidAvailable()) {
				AdvertisingIdentifierSource.AdvertisingInfo oaidInfo = DeviceUtils.getOaidInfo();
				if (oaidInfo != null) {
					map.put("oaid", oaidInfo.getId());
					map.put("oaidLatStatus", oaidInfo.isLimitAdTrackingEnabled());
				}
			}
			if (DeviceUtils.isOdidAvailable2()) {
				AdvertisingIdentifierSource.AdvertisingInfo odidInfo = DeviceUtils.getOdidInfo();
				if (odidInfo != null) {
					map.put("odid", odidInfo.getId());
				}
			}
		}

		if (DeviceUtils.isAmazonAdIdAvailable()) {
			AdvertisingIdentifierSource.AdvertisingInfo afidInfo = DeviceUtils.getAmazonAdvertisingInfo();
			if (afidInfo != null) {
				map.put("amazonAdvertisingId", afidInfo.getId());
				map.put("amazonLatStatus", afidInfo.isLimitAdTrackingEnabled());
			}
		}

		return map;
	}

	public static void collectDeviceInfo(Consumer callback) {
		// Fails fast on a null callback before any asynchronous work starts.
		Preconditions.requireNonNull(callback, "Callback cannot be null");
		MRGSDeviceImpl deviceImpl = (MRGSDeviceImpl) MRGSDevice.getInstance();
		// The map is built only after the OpenUDID callback fires, and then inside an
		// ExecutorUtils task, so openUdid is known before any key is filled.
		deviceImpl.getOpenUDID((openUdid) -> ExecutorUtils.execute(() -> {
			Map map = new HashMap();
			map.put("openUDID", openUdid);
			// screenScale is fixed at 1, and localizedModel repeats model.
			map.put("screenScale", 1);
			map.put("udid", getDeviceIdOrUuid());
			map.put("language", deviceImpl.getLanguage());
			map.put("country", deviceImpl.getCountry());
			map.put("systemVersion", deviceImpl.getSystemVersion());
			map.put("name", deviceImpl.getName());
			map.put("model", deviceImpl.getModel());
			map.put("localizedModel", deviceImpl.getModel());
			map.put("systemName", deviceImpl.getSystemName());
			map.put("memoryMax", deviceImpl.getHwMemoryMax());
			map.put("memoryUse", deviceImpl.getHwMemoryUse());
			map.put("screenWidth", deviceImpl.getScreenWidth());
			map.put("screenHeight", deviceImpl.getScreenHeight());
			map.put("applicationWidth", deviceImpl.getApplicationWidth());
			map.put("applicationHeight", deviceImpl.getApplicationHeight());
			map.put("scaleDensity", deviceImpl.getScreenScaleDensity());
			map.put("screenDpiX", deviceImpl.getScreenDpiX());
			map.put("screenDpiY", deviceImpl.getScreenDpiY());
			map.put("timeZone", deviceImpl.getTimeZone());
			map.put("platform", deviceImpl.getPlatform());
			map.put("reachability", deviceImpl.getReachability());
			map.put("carrier", deviceImpl.getCarrier());
			// Rooted state is sent as the string "1" or "0", not as a boolean.
			map.put("jailbreak", deviceImpl.isRooted() ? "1" : "0");
			// advertisingIdentifier, identifierForVendor and testDevice are omitted rather than
			// written as null or 0 when absent.
			boolean hasAdvertisingId = DeviceUtils.hasAdvertisingId();
			if (hasAdvertisingId) {
				map.put("advertisingIdentifier", DeviceUtils.getAdvertisingId());
			}
			boolean hasVendorId = DeviceUtils.hasVendorId();
			if (hasVendorId) {
				map.put("identifierForVendor", DeviceUtils.getVendorIdentifier());
			}
			boolean isTestDevice = DeviceUtils.isTestDevice2();
			if (isTestDevice) {
				map.put("testDevice", 1);
			}

			MRGSDevice.GraphicsInfo graphicsInfo = deviceImpl.getGraphicsInfo();
			// Each graphics string is copied only when non-empty, and multiThreaded only when
			// non-null. A graphicsMap with no keys is still stored whenever graphicsInfo exists.
			if (graphicsInfo != null) {
				Map graphicsMap = new MRGSMap();
				if (StringUtils.isNotEmpty(graphicsInfo.getId())) {
					graphicsMap.put("id", graphicsInfo.getId());
				}
				if (StringUtils.isNotEmpty(graphicsInfo.getName())) {
					graphicsMap.put("name", graphicsInfo.getName());
				}
				if (StringUtils.isNotEmpty(graphicsInfo.getType())) {
					graphicsMap.put("type", graphicsInfo.getType());
				}
				if (StringUtils.isNotEmpty(graphicsInfo.getVendor())) {
					graphicsMap.put("vendor", graphicsInfo.getVendor());
				}
				if (StringUtils.isNotEmpty(graphicsInfo.getVendorId())) {
					graphicsMap.put("vendorID", graphicsInfo.getVendorId());
				}
				if (StringUtils.isNotEmpty(graphicsInfo.getVersion())) {
					graphicsMap.put("version", graphicsInfo.getVersion());
				}
				if (StringUtils.isNotEmpty(graphicsInfo.getMemorySize())) {
					graphicsMap.put("memorySize", graphicsInfo.getMemorySize());
				}
				if (StringUtils.isNotEmpty(graphicsInfo.getShaderLevel())) {
					graphicsMap.put("shaderLevel", graphicsInfo.getShaderLevel());
				}
				if (graphicsInfo.isMultiThreaded() != null) {
					graphicsMap.put("multiThreaded", graphicsInfo.isMultiThreaded().booleanValue());
				}
				map.put("graphicsInfo", graphicsMap);
			}

			// currentTime and eventTime share one reading. eventBootTime comes from getBootTime,
			// which is in milliseconds.
			long now = MRGSUtils.currentTimeSeconds();
			map.put("currentTime", now);
			map.put("eventTime", now);
			map.put("eventBootTime", DeviceUtils.getBootTime());

			long serverTime = MRGService.getInstance().getServerTime();
			// A server time of 0 or below leaves eventServerTime out.
			if (serverTime > 0) {
				map.put("eventServerTime", serverTime);
			}
			// Merged last, so identifier keys would overwrite any same-named keys set above.
			map.putAll(DeviceUtils.getIdentifiers());

			// The callback runs on the executor task's thread, not on the caller's.
			callback.accept(map);
		}));
	}

	/**
	 * Null when the id is missing or is one of the INVALID_IDS values. hasAdvertisingId applies
	 * the same test.
	 */
	public static String getAdvertisingId() {
		String id = HuaweiIdentifierManager.getInstance().getId();
		if (id != null && !AdvertisingIdentifierSource.INVALID_IDS.contains(id)) {
			return id;
		}
		return null;
	}

	public static AdvertisingIdentifierSource.AdvertisingInfo getAmazonAdvertisingInfo() {
		try {
			Context context = MRGService.getAppContext();
			return AdvertisingIdProvider.INSTANCE.getAdvertisingInfo(context);
		} catch (Throwable e) {
			MRGSLog.error("getAfidInfo", e);
		}
		return null;
	}

	/**
	 * Null when androidIdBlocked is set or the MRGSDevice lookup throws.
	 */
	public static String getAndroidId2() {
		try {
			if (!androidIdBlocked) {
				return MRGSDevice.getInstance().getAndroidId();
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * A ClassCastException from the cast, or any other Exception, gives null.
	 */
	public static String getMrgsId() {
		try {
			return ((MRGServiceImpl) MRGService.getInstance()).getIdentifier2();
		} catch (Exception ignored) {
			return null;
		}
	}

	public static AdvertisingIdentifierSource.AdvertisingInfo getAppSetIdInfo() {
		try {
			Context context = MRGService.getAppContext();
			return AppSetIdProvider.getInstance().getAdvertisingInfo(context);
		} catch (Throwable e) {
			MRGSLog.error("getAsidInfo", e);
		}
		return null;
	}

	/**
	 * Wall-clock time minus milliseconds since boot gives the boot moment. For example, 1,000,000
	 * minus 400,000 gives 600,000 ms.
	 */
	public static long getBootTime() {
		return System.currentTimeMillis() - SystemClock.elapsedRealtime();
	}

	/**
	 * Issues the OpenUDID request from an ExecutorUtils task. The callback fires wherever
	 * MRGSDevice delivers it.
	 */
	public static void getOpenUdid(Consumer<String> callback) {
		ExecutorUtils.execute(() -> MRGSDevice.getInstance().getOpenUDID(callback::accept));
	}

	public static String getOpenUdidBlocking() {
		MRGSDeviceImpl deviceImpl = (MRGSDeviceImpl) MRGSDevice.getInstance();
		// A non-empty stored OpenUDID returns at once and skips the wait below.
		String deviceId = deviceImpl.getOpenUDID();
		if (StringUtils.isNotEmpty(deviceId)) {
			return deviceId;
		}
		// Requests the OpenUDID once and polls until the callback has delivered it.
		FutureTask<String> futureTask = new FutureTask(new Callable() {
			// The flags and result are volatile because the OpenUDID callback writes them while
			// the task thread polls them.
			private volatile boolean done = false;
			private volatile boolean started = false;
			private volatile String result;

			private void complete(String aresult) {
				this.result = aresult;
				this.done = true;
			}

			@Override // java.util.concurrent.Callable
			public String call() throws InterruptedException {
				if (!this.started) {
					this.started = true;
					MRGSDevice.getInstance().getOpenUDID((openUDID) -> {
						complete(openUDID);
					});
				}
				// Polls every 100 ms. Within the 15 s limit in get, that is at most about 150
				// checks.
				while (!this.done) {
					Thread.sleep(100L);
				}
				return this.result;
			}
		});
		try {
			ThreadUtils.getSerialExecutor().execute(futureTask);
			// The 15 s timeout also covers any time the task waits in the serial executor's queue.
			return futureTask.get(15, TimeUnit.SECONDS);
		} catch (ExecutionException | InterruptedException | TimeoutException e) {
			// cancel(true) interrupts the polling sleep and frees the worker thread. The stored
			// OpenUDID, possibly still null or empty, is returned as the fallback.
			futureTask.cancel(true);
			MRGSLog.vp("DeviceUtils#getDeviceIdBlocking exception: " + e);
			return deviceImpl.getOpenUDID();
		}
	}

	/**
	 * On failure, returns an empty string instead of throwing, so collectDeviceInfo's udid entry
	 * gets "".
	 */
	private static String getDeviceIdOrUuid() {
		try {
			Context context = MRGService.getAppContext();
			return OpenUdidManager.getInstance().generateOpenUdid(context);
		} catch (Throwable e) {
			MRGSLog.warning("Couldn't generate DeviceIdOrUUID");
			return "";
		}
	}

	public static String getGoogleCountryCode() {
		try {
			// Passes null as the default, and an exception also yields null.
			return MRGSUtils.getString("billing.google.country_code", null);
		} catch (Exception e) {
			MRGSLog.error("MRGSDevice couldn't get google play store country code, cause: ", e);
			return null;
		}
	}

	public static AdvertisingIdentifierSource.AdvertisingInfo getGoogleAdIdInfo() {
		try {
			Context context = MRGService.getAppContext();
			return AdvertisingIdHolder.getInstance().getAdvertisingInfo(context);
		} catch (Throwable e) {
			MRGSLog.error("getGaidInfo failed", e);
		}
		return null;
	}

	public static AdvertisingIdentifierSource.AdvertisingInfo getOaidInfo() {
		try {
			Context context = MRGService.getAppContext();
			return HuaweiIdProvider.getInstance().getAdvertisingInfo(context);
		} catch (Throwable e) {
			MRGSLog.error("getOaidInfo", e);
		}
		return null;
	}

	public static AdvertisingIdentifierSource.AdvertisingInfo getOdidInfo() {
		try {
			Context context = MRGService.getAppContext();
			return OaidProvider.getInstance().getAdvertisingInfo(context);
		} catch (Throwable e) {
			MRGSLog.error("etOdidInfo", e);
		}
		return null;
	}

	/**
	 * Only NameNotFoundException is caught and mapped to 0. Other exceptions, such as the
	 * NullPointerException from a null context, propagate.
	 */
	public static int getTargetSdkVersion(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			return info.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			MRGSLog.vp("DeviceUtils#getTargetVerion exception: " + e);
			return 0;
		}
	}

	// Resolves the user agent at most three times until a value is found.
	public static FindResult getUserAgent(Context context) {
		// The unlocked pre-check skips the lock once a value is cached, after 3 attempts, or when
		// context is null. A null context uses no attempt.
		if (!userAgentCache.isPresent() && userAgentAttempts < 3 && context != null) {
			synchronized (DeviceUtils.class) {
				if (!userAgentCache.isPresent()) {
					int i = userAgentAttempts;
					// Each pass under the lock uses one attempt. A null default user agent leaves
					// the cache empty, so up to 3 calls retry, and after that empty is returned
					// every time.
					if (i < 3) {
						userAgentAttempts = i + 1;
						try {
							userAgentCache = FindResult.ofNullable(WebSettings.getDefaultUserAgent(context));
						} catch (Throwable t) {
							// When WebSettings throws, the http.agent system property is used
							// instead. A null property also leaves the cache empty.
							MRGSLog.vp("DeviceUtils#getUserAgent exception: " + t);
							userAgentCache = FindResult.ofNullable(System.getProperty("http.agent"));
						}
					}
				}
			}
		}
		return userAgentCache;
	}

	public static void getUserAgentAsync(Context context, Consumer callback) {
		// getUserAgent runs in the background, and the second lambda turns an absent result into
		// an empty string before calling the callback.
		ExecutorUtils.executeAsync(() -> (String) getUserAgent(context).get(),
				(userAgent) -> callback.accept(userAgent.orElse("")));
	}

	/**
	 * Uses the same filter as hasVendorId: null or an INVALID_IDS value gives null.
	 */
	public static String getVendorIdentifier() {
		String identifier = AndroidIdentifierManager.getInstance().getId();
		if (identifier != null && !AdvertisingIdentifierSource.INVALID_IDS.contains(identifier)) {
			return identifier;
		}
		return null;
	}

	public static boolean hasAdvertisingId() {
		String id = HuaweiIdentifierManager.getInstance().getId();
		return id != null && !AdvertisingIdentifierSource.INVALID_IDS.contains(id);
	}

	/**
	 * True only when getAndroidId2 returns non-empty, so a blocked or failing lookup counts as no
	 * Android id.
	 */
	public static boolean hasAndroidId() {
		return StringUtils.isNotEmpty(getAndroidId2());
	}
}
