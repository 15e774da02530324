/*
 * Helpers for the ad code: turning org.json objects into plain Kotlin maps, measuring how much of
 * a view is on screen, reading orientation, display rotation, network transport and cutout insets,
 * putting a window into immersive mode, joining slash-separated paths and deriving one AdRequest
 * from another. They keep no state and work only on their arguments, except applyImmersiveMode,
 * which changes the given window. getDisplayRotationType relies on getScreenOrientation, and
 * buildAdRequest relies on applyAdRequest.
 */
package com.braviria.internal

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.core.content.ContextCompat
import com.braviria.ads.AdRequest
import org.json.JSONObject

internal object AppUtils {

	/**
	 * Keys whose value is JSON null are dropped, and each value goes through toPlainValue, so
	 * {"a":1,"b":null,"c":{"d":null}} gives {a=1, c={d=null}}: nulls survive only inside nested
	 * objects. Entries keep the order that keys() returns.
	 */
	fun JSONObject.toMap(): Map<String, Any> = keys()
		.asSequence()
		.filter { !isNull(it) }
		.mapNotNull { key -> opt(key)?.let { key to it.toPlainValue() } }
		.toMap()

	/**
	 * Nested JSONObjects become LinkedHashMaps, converted recursively, with JSON nulls kept as
	 * Kotlin null; any other value, including a JSONArray, is returned unchanged.
	 */
	fun Any.toPlainValue(): Any = when (val value = this) {
		is JSONObject -> {
			val map = LinkedHashMap<String, Any?>()
			for (key in value.keys()) {
				map[key] = if (!value.isNull(key)) value.opt(key)?.toPlainValue() else null
			}
			map
		}
		else -> value
	}

	/**
	 * Returns 0 when the view or any ViewGroup ancestor is not VISIBLE, when its own alpha is 0,
	 * when it is detached, or when it has no size. Otherwise it returns the part of its own area
	 * inside its global visible rect, as a percentage: a 100x200 view with a 100x50 visible rect
	 * gives 5000 / 20000 * 100 = 25.
	 */
	fun View.visibleAreaPercent(): Float {
		if (visibility != View.VISIBLE || alpha == 0f || parent == null || !isAttachedToWindow) {
			return 0.0f
		}
		var parent = parent
		while (parent is ViewGroup) {
			if (parent.visibility != View.VISIBLE) return 0.0f
			parent = parent.parent
		}

		val width = width
		val height = height
		if (width <= 0 || height <= 0) return 0.0f

		val result = Rect()
		if (!getGlobalVisibleRect(result) || result.isEmpty) return 0.0f

		return (result.width() * result.height()).toFloat() / (width * height) * 100f
	}

	/**
	 * Any configuration value other than portrait or landscape, such as undefined, maps to AUTO.
	 */
	fun getScreenOrientation(resources: Resources): Orientation =
		when (resources.configuration.orientation) {
			Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
			Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
			else -> Orientation.AUTO
		}

	/**
	 * Uses the display rotation and whether it matches a device whose natural orientation is
	 * landscape (0 or 180 in a landscape configuration, 90 or 270 in a portrait one); AUTO always
	 * counts as matching.
	 */
	fun getDisplayRotationType(context: Context): LoadState {
		val rotation = ContextCompat.getDisplayOrDefault(context).rotation
		val isDefaultForScreenOrientation =
			when (getScreenOrientation(context.resources)) {
				Orientation.PORTRAIT -> rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
				Orientation.LANDSCAPE -> rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
				Orientation.AUTO -> true
			}
		// E.g. ROTATION_0 in a portrait configuration gives PORTRAIT; in a landscape configuration
		// it matches and gives LANDSCAPE. Any other rotation value throws.
		return when (rotation) {
			Surface.ROTATION_270 -> if (isDefaultForScreenOrientation) {
				LoadState.PORTRAIT
			} else {
				LoadState.LANDSCAPE_REVERSED
			}

			Surface.ROTATION_180 -> if (isDefaultForScreenOrientation) {
				LoadState.LANDSCAPE_REVERSED
			} else {
				LoadState.PORTRAIT_REVERSED
			}

			Surface.ROTATION_90 -> if (isDefaultForScreenOrientation) {
				LoadState.PORTRAIT_REVERSED
			} else {
				LoadState.LANDSCAPE
			}

			Surface.ROTATION_0 -> if (isDefaultForScreenOrientation) {
				LoadState.LANDSCAPE
			} else {
				LoadState.PORTRAIT
			}

			else -> throw IllegalStateException("Unknown display rotation: $rotation")
		}
	}

	/**
	 * Transports are checked in order, so a network with both Wi-Fi and cellular reports WIFI.
	 * Ethernet counts as OTHER, and missing capabilities or any other transport on its own give
	 * NO_CONNECTION.
	 */
	fun getConnectionType(manager: ConnectivityManager): ConnectionType {
		val network = manager.activeNetwork
		val actNw = manager.getNetworkCapabilities(network) ?: return ConnectionType.NO_CONNECTION
		return when {
			actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
			actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.MOBILE
			actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.OTHER
			else -> ConnectionType.NO_CONNECTION
		}
	}

	/**
	 * Returns an empty Rect below API 28, when rootWindowInsets is null, or when there is no
	 * cutout; otherwise it returns the cutout's safe inset on each side.
	 */
	fun View.getDisplayCutoutInsets(): Rect {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return Rect()
		val windowInsetsCompat = rootWindowInsets ?: return Rect()
		val cutout = windowInsetsCompat.displayCutout ?: return Rect()
		return Rect(
			cutout.safeInsetLeft,
			cutout.safeInsetTop,
			cutout.safeInsetRight,
			cutout.safeInsetBottom
		)
	}

	/**
	 *  Hides the navigation bar, and also the status bar unless [navBarVisible] is set; on older
	 *  versions both are hidden. The user can swipe from the edge to show them.
	 */
	fun applyImmersiveMode(window: Window, navBarVisible: Boolean) {
		window.statusBarColor = Color.TRANSPARENT

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			window.setDecorFitsSystemWindows(false)
			val windowInsetsController = window.decorView.windowInsetsController

			windowInsetsController?.also {
				it.hide(
					if (!navBarVisible) {
						WindowInsets.Type.navigationBars() or WindowInsets.Type.statusBars()
					} else {
						WindowInsets.Type.navigationBars()
					}
				)
				it.systemBarsBehavior =
					WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
			}
		} else {
			@Suppress("DEPRECATION")
			window.decorView.systemUiVisibility = (
				View.SYSTEM_UI_FLAG_LOW_PROFILE
					or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					or View.SYSTEM_UI_FLAG_FULLSCREEN
					or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				)
		}
	}

	/**
	 * A part that contains a slash is split and its empty segments are dropped, which strips
	 * leading, trailing and doubled slashes; a part without a slash is kept as it is. E.g.
	 * ("/ads//v1/", "img/a.png") gives "ads/v1/img/a.png", and ("", "x") gives "x".
	 */
	fun joinPaths(base: String, subpaths: String): String {
		return if (base.isEmpty() && subpaths.isEmpty()) {
			""
		} else {
			val basePath =
				if (base.contains("/")) {
					base.split("/").filter { it.isNonEmptyPathSegment() }.joinToString("/")
				} else {
					base
				}
			val subPath =
				if (subpaths.contains("/")) {
					subpaths.split("/").filter { it.isNonEmptyPathSegment() }.joinToString("/")
				} else {
					subpaths
				}
			when {
				basePath.isNotEmpty() && subPath.isNotEmpty() -> "$basePath/$subPath"
				basePath.isNotEmpty() -> basePath
				subPath.isNotEmpty() -> subPath
				else -> ""
			}
		}
	}

	private fun String.isNonEmptyPathSegment() = isNotEmpty() && !contains("/")

	fun AdRequest.buildAdRequest(block: AdRequest.Builder.() -> Unit): AdRequest {
		return AdRequest { applyAdRequest(this@buildAdRequest, block) }
	}

	/**
	 * Copies the unit id and a new mutable copy of the additional data before block runs, so block
	 * can override either one without changing the source request.
	 */
	fun AdRequest.Builder.applyAdRequest(request: AdRequest, block: AdRequest.Builder.() -> Unit) {
		adUnitId = request.adUnitId
		additionalData = request.additionalData.toMutableMap()
		block()
	}
}
