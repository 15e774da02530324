/*
 * Contract for preparing a Window and styling its status and navigation bars.
 */
package app.device;

import android.view.View;
import android.view.Window;

interface WindowStyler {

	void setupWindow(Window window);

	void applyStyle(BarStyle statusBar, BarStyle navigationBar, Window window, View decorView,
			boolean isDarkStatusBar, boolean isDarkNavBar);

}
