/*
 * Reports when tracked views cross a minimum visible percentage. A pre-draw listener on the root
 * view tree observer and each addOrUpdate call schedule a check on the handler 100 ms later. The
 * scheduled flag merges repeated requests into one pending check. The runnable then calls
 * checkVisibility, which measures each view and calls its callback only when the result differs
 * from the last recorded one. Views are keyed weakly, so views that are garbage collected drop out
 * of tracking.
 */
package com.braviria.internal

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import java.util.WeakHashMap

internal class VisibilityTracker(
    context: Context,
    val trackedViews: WeakHashMap<View, Int>,
    val visibilityHandler: Handler,
) {

    /**
     * True while a check is posted but has not run. checkVisibility clears it first, so requests
     * made during a check post a new one.
     */
    var scheduled = false

    var rootObserverRef = WeakReference<ViewTreeObserver?>(null)

    /**
     * Scratch rect that every isViewVisible call reuses and overwrites.
     */
    val visibleRect = Rect()

    val checkRunnable = VisibilityCheckRunnable(this)

    val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        scheduleVisibilityCheck()
        // Returning true lets drawing continue; the listener only schedules a check.
        return@OnPreDrawListener true
    }

    /**
     * Declared after rootObserverRef and preDrawListener because this initializer calls
     * attachRootObserver, which reads both. With no view given, it can only succeed when context
     * is an Activity.
     */
    var rootObserverAttached = attachRootObserver(context, null)

    fun attachRootObserver(context: Context, view: View?): Boolean {

        // A live observer that is already attached is kept, so the listener is not added to it a
        // second time.
        val alive = rootObserverRef.get()
        if (alive?.isAlive == true) {
            return true
        }

        val viewTreeObserver = findContentView(context, view)
            ?.let(View::getViewTreeObserver)
        if (viewTreeObserver == null) {
            AdsLogger.ADS.log(noRootViewMessage)
            return false
        }

        // A dead ViewTreeObserver throws on addOnPreDrawListener, so it is rejected here.
        if (!viewTreeObserver.isAlive) {
            AdsLogger.ADS.log(rootObserverLostMessage)
            return false
        }

        rootObserverRef = WeakReference(viewTreeObserver)
        viewTreeObserver.addOnPreDrawListener(preDrawListener)
        return true

    }

    fun isViewVisible(view: View, percent: Int): Boolean {
        if (view.visibility != View.VISIBLE || view.parent == null || !view.isAttachedToWindow) {
            return false
        }

        // Walk up the hierarchy as parents may be hidden
        var current: ViewParent? = view.parent
        while (current is ViewGroup) {
            val group = current
            if (group.visibility != View.VISIBLE) {
                AdsLogger.ADS.warn{"VisibilityTracker Parent visibility is not visible: $group"}
                return false
            }
            current = group.parent
        }
        // Areas are multiplied as Long so large views cannot overflow Int. Example: a 200x100 view
        // with a 200x60 visible rect gives 100*12000 = 1,200,000 and 50*20000 = 1,000,000, so it
        // is visible at 50 percent. A view with zero area is never visible.
        return if (view.getGlobalVisibleRect(visibleRect) && !visibleRect.isEmpty) {
            val visibleArea = visibleRect.height().toLong() * visibleRect.width()
            val viewArea = view.getHeight().toLong() * view.getWidth()
            viewArea > 0 && 100 * visibleArea >= percent * viewArea
        } else {
            false
        }
    }

    private val callbacks = WeakHashMap<View, (View, Boolean) -> Unit>()
    private val lastVisible = WeakHashMap<View, Boolean>()

    /** Tracks [view], calling [callback] each time it becomes visible by [minPercent] or stops being so. */
    fun addOrUpdate(view: View, minPercent: Int, callback: (View, Boolean) -> Unit) {
        // Attaching is retried with this view's root if it failed before. Calling again for the
        // same view replaces its percent and callback.
        if (!rootObserverAttached) rootObserverAttached = attachRootObserver(view.context, view)
        trackedViews[view] = minPercent
        callbacks[view] = callback
        scheduleVisibilityCheck()
    }

    /** Checks each tracked view and reports the ones whose visibility changed. */
    fun checkVisibility() {
        scheduled = false
        // Iterating a copy lets callbacks add or release views without changing the map during the
        // loop.
        for ((view, percent) in trackedViews.entries.toList()) {
            val visible = isViewVisible(view, percent)
            // put returns the previous value, which is null on a view's first check. Null never
            // equals the result, so the first result is always reported. For example, a view that
            // starts hidden gets callback(view, false).
            if (lastVisible.put(view, visible) != visible) callbacks[view]?.invoke(view, visible)
        }
    }

    fun release() {
        trackedViews.clear()
        callbacks.clear()
        visibilityHandler.removeCallbacks(checkRunnable)
        // A dead observer throws on removal, so the listener is only removed from one that is
        // still alive.
        rootObserverRef.get()?.takeIf { it.isAlive }?.removeOnPreDrawListener(preDrawListener)
    }

    /**
     * Always returns true. Pre-draw calls within the 100 ms delay add nothing, because a check is
     * already pending.
     */
    fun scheduleVisibilityCheck(): Boolean {
        if (!scheduled) {
            scheduled = true
            visibilityHandler.postDelayed(checkRunnable, 100L)
        }
        return true
    }

    private companion object {

        private val noRootViewMessage = {
            "VisibilityTracker Unable to set ViewTreeObserver due to no available root view."
        }

        private val rootObserverLostMessage = {
            "VisibilityTracker The root view tree observer was not alive"
        }

        private val unattachedViewMessage = {
            "VisibilityTracker Trying to call View#rootView() " +
                    "on an unattached View."
        }

        /**
         * Prefers the Activity's content view. Otherwise it uses the view's root: its content
         * child if there is one, else the root itself. An unattached view only triggers a warning
         * and is still used. Returns null when context is not an Activity and view is null.
         */
        private fun findContentView(context: Context, view: View?): View? {

            var contentView: View? = null

            if (context is Activity) {
                contentView = context.window.decorView.findViewById(android.R.id.content)
            }

            if (contentView == null && view != null) {
                if (!view.isAttachedToWindow) {
                    AdsLogger.ADS.warn(unattachedViewMessage)
                }
                val rootView: View? = view.rootView
                if (rootView != null) {
                    contentView = rootView.findViewById(android.R.id.content)
                }
                if (contentView == null) {
                    return rootView
                }
            }

            return contentView
        }

    }

}

/** Runs the tracker's visibility check. */
internal class VisibilityCheckRunnable(private val tracker: VisibilityTracker) : Runnable {
    override fun run() = tracker.checkVisibility()
}
