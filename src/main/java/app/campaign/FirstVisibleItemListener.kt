/*
 * Calls the listener with the first completely visible item position when scrolling settles, for
 * LinearLayoutManager layouts only. A position equal to the last reported one is not reported
 * again.
 */
package app.campaign

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FirstVisibleItemListener(private val listener: (Int) -> Unit) :
    RecyclerView.OnScrollListener() {
    /**
     * Starts at 0, so settling with item 0 first fully visible gives no callback.
     */
    private var lastPosition = 0
    private var enabled = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (enabled && newState == RecyclerView.SCROLL_STATE_IDLE) {
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
            if (layoutManager != null) {
                val index = layoutManager.findFirstCompletelyVisibleItemPosition()
                // NO_POSITION means no item is fully visible. While disabled, lastPosition is not
                // updated.
                if (index != RecyclerView.NO_POSITION && lastPosition != index) {
                    lastPosition = index
                    listener.invoke(index)
                }
            }
        }
    }
}
