/*
 * Fetches the Firebase Analytics app instance id through reflection and caches the outcome in
 * static fields, so callers need no direct reference to that library. getAppInstanceId returns a
 * cached id at once. After a thrown failure it keeps returning null without retrying.
 * isFirebaseAnalyticsAvailable reports whether the FirebaseAnalytics class can be found.
 */
package app.device;

import util.LazyValue;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.ReflectionHelper;

import java.util.concurrent.TimeUnit;

import kotlin.c_2;

public final class AppInstanceId {

	public static final AppInstanceId INSTANCE = new AppInstanceId();
	private static final LazyValue firebaseAnalyticsAvailable = c_2.b(() -> checkFirebaseAnalyticsClass());
	private static String cachedAppInstanceId;
	private static boolean appInstanceIdFailed;

	private AppInstanceId() {
	}

	public static final boolean isFirebaseAnalyticsAvailable() {
		return ((Boolean) firebaseAnalyticsAvailable.getValue()).booleanValue();
	}

	private static final boolean checkFirebaseAnalyticsClass() {
		return ReflectionHelper.classExists("com.google.firebase.analytics.FirebaseAnalytics");
	}

	public static final String getAppInstanceId() {
		String id = cachedAppInstanceId;
		if (id != null) {
			return id;
		}
		if (appInstanceIdFailed) {
			return null;
		}
		try {
			Object invokeStatic = ReflectionHelper.invokeStatic("com.google.firebase.analytics.FirebaseAnalytics", "getInstance", new Class[]{Context.class}, new Object[]{MRGService.getAppContext()});
			Object invokeMethod = ReflectionHelper.invokeMethod(invokeStatic, "getAppInstanceId");
			// Tasks.await blocks the calling thread for up to 30000 ms (30 s) waiting for the id
			// task. The parameter type is the superclass of the returned task's runtime class. A
			// timeout or any other exception lands in the catch below.
			Object invokeStatic2 = ReflectionHelper.invokeStatic("com.google.android.gms.tasks.Tasks", "await", new Class[]{invokeMethod.getClass().getSuperclass(), Long.TYPE, TimeUnit.class}, new Object[]{invokeMethod, 30000L, TimeUnit.MILLISECONDS});
			String str = null;
			if (invokeStatic2 != null) {
				str = invokeStatic2.toString();
			}
			// A null result leaves both cachedAppInstanceId and appInstanceIdFailed unset, so the
			// next call tries the lookup again.
			cachedAppInstanceId = str;
			return str;
		} catch (Throwable th) {
			MRGSLog.error("MRGService#appInstanceId failed, cause: " + th.getMessage(), th);
			appInstanceIdFailed = true;
			return null;
		}
	}
}
