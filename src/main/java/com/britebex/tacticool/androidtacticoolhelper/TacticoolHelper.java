/*
 * Static bridge methods that act on whatever UnityPlayer.currentActivity is at call time, and
 * several of them cast it to TacticoolActivity, so they need that activity to be current. Pointer
 * capture is the only shared state: SetPointerCapture installs a listener whose
 * HandleCapturedPointer accumulates movement and button bits under one lock, and the Consume
 * methods return each value and clear it. The other methods query device facts (cutouts, safe
 * insets, visible frame, memory, locale, API level), prune notification channels, show toasts,
 * forward graphics-choice queries to VkQualityHelper or the activity, and start activities.
 */
package com.britebex.tacticool.androidtacticoolhelper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import locale.LocaleListHelper;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

public class TacticoolHelper {
    // Static fields

    private static final Object CAPTURED_POINTER_LOCK = new Object();
    /**
     * Last MotionEvent button state seen while captured; each handled event overwrites it and
     * reads do not clear it.
     */
    private static int sCapturedPointerButtonState;
    /**
     * Bits of the buttons pressed since the last ConsumeCapturedPointerButtonsPressed, OR-ed
     * together so two different presses between polls both show up.
     */
    private static int sCapturedPointerButtonsPressed;
    private static int sCapturedPointerButtonsReleased;

    /**
     * Running sum of horizontal movement since the last consume; moves of 3 and -1 before a poll
     * leave 2.
     */
    private static float sCapturedPointerDeltaX;

    private static float sCapturedPointerDeltaY;

    // Static methods

    public static void ApplicationQuit() {

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public static boolean AreNotificationsEnabled() {

        return NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
    }

    public static void ConfirmGraphicsStartup() {

        // Resets the persisted pending-launch counter. Until this runs, the launch counts toward
        // VkQualityHelper's GLES fallback, which forces GLES once two launches in a row go
        // unconfirmed.
        VkQualityHelper.confirmStartup(UnityPlayer.currentActivity);
    }

    public static int ConsumeCapturedPointerButtonsPressed() {

        // Read and reset happen under the lock that HandleCapturedPointer writes with, so a press
        // recorded between the read and the reset cannot be lost.
        synchronized (CAPTURED_POINTER_LOCK) {

            int value = sCapturedPointerButtonsPressed;
            sCapturedPointerButtonsPressed = 0;

            return value;
        }
    }

    public static int ConsumeCapturedPointerButtonsReleased() {

        synchronized (CAPTURED_POINTER_LOCK) {

            int value = sCapturedPointerButtonsReleased;
            sCapturedPointerButtonsReleased = 0;

            return value;
        }
    }

    /**
     * Returns the movement accumulated since the previous call and restarts the sum at zero, so
     * two calls in a row give the total and then 0.
     */
    public static float ConsumeCapturedPointerDeltaX() {

        synchronized (CAPTURED_POINTER_LOCK) {

            float value = sCapturedPointerDeltaX;
            sCapturedPointerDeltaX = 0;

            return value;
        }
    }

    public static float ConsumeCapturedPointerDeltaY() {

        synchronized (CAPTURED_POINTER_LOCK) {

            float value = sCapturedPointerDeltaY;
            sCapturedPointerDeltaY = 0;

            return value;
        }
    }

    /**
     * Keeps only the channels whose ids appear in the slash-separated payload and deletes the
     * rest; "news/events" keeps those two. An empty payload splits into a single empty id, so
     * every channel with a non-empty id is removed.
     */
    public static void DeleteUnlistedNotificationChannels(String payload) {

        List<String> channelIds = Arrays.asList(payload.split("/"));
        NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();

        for (NotificationChannel channel : channels)
        {
            String channelId = channel.getId();
            if (!channelIds.contains(channelId))
            {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
    }

    public static int GetAPILevel() {

        return Build.VERSION.SDK_INT;
    }

    /**
     * Only reads and does not clear, because the button state is a snapshot replaced on each event
     * rather than a running total.
     */
    public static int GetCapturedPointerButtonState() {

        synchronized (CAPTURED_POINTER_LOCK) {

            return sCapturedPointerButtonState;
        }
    }

    public static String GetDefaultLocale() {

        // Returns the string form of the first locale in the list from
        // LocaleListHelper.getDefault().
        return LocaleListHelper.getDefault().get(0).toString();
    }

    /**
     * DisplayCutout and getDisplayCutout exist only from API 28, and nothing here checks the
     * level, so callers on older devices must not reach this.
     */
    @TargetApi(28)
    private static DisplayCutout GetDisplayCutout() {

        return UnityPlayer.currentActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
    }

    public static String GetGraphicsApiOverride() {

        return ((TacticoolActivity)UnityPlayer.currentActivity).GetGraphicsApiOverride();
    }

    public static String GetIntentData() {

        return UnityPlayer.currentActivity.getIntent().getDataString();
    }

    public static String GetLineArgs() {

        return UnityPlayer.currentActivity.getIntent().getStringExtra("lineArgs");
    }

    /**
     * Asks the vendor-specific cutout helpers in turn and returns the height from the first one
     * that reports a notch, or 0 when none does.
     */
    public static int GetNotchHeight() {

        ICutout cutout = new HuaweiCutout(UnityPlayer.currentActivity);
        if (cutout.HasNotch()) {

            return cutout.GetNotchHeight();
        }

        cutout = new XiaomiCutout(UnityPlayer.currentActivity);
        if (cutout.HasNotch()) {

            return cutout.GetNotchHeight();
        }

        cutout = new HuaweiCutout(UnityPlayer.currentActivity);
        if (cutout.HasNotch()) {

            return cutout.GetNotchHeight();
        }

        return 0;
    }

    @TargetApi(28)
    public static int GetSafeInsetBottom() {

        DisplayCutout displayCutout = GetDisplayCutout();

        // getDisplayCutout gives null when the display has no cutout, and that is reported as an
        // inset of 0.
        return (displayCutout == null) ? 0 : displayCutout.getSafeInsetBottom();
    }

    @TargetApi(28)
    public static int GetSafeInsetLeft() {

        DisplayCutout displayCutout = GetDisplayCutout();

        return (displayCutout == null) ? 0 : displayCutout.getSafeInsetLeft();
    }

    @TargetApi(28)
    public static int GetSafeInsetRight() {

        DisplayCutout displayCutout = GetDisplayCutout();

        return (displayCutout == null) ? 0 : displayCutout.getSafeInsetRight();
    }

    @TargetApi(28)
    public static int GetSafeInsetTop() {

        DisplayCutout displayCutout = GetDisplayCutout();

        return (displayCutout == null) ? 0 : displayCutout.getSafeInsetTop();
    }

    public static int GetStatusBarHeight() {

        int result = 0;
        int resourceId = 0;

        Resources resources = UnityPlayer.currentActivity.getResources();
        // Looks up the platform's own status_bar_height dimension. getIdentifier returns 0 when
        // the dimension is absent, which leaves the result at 0.
        resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {

            result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * @return The total memory size reported by the system.
     */
    public static long GetSystemMemorySize() {

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)(UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE));

        activityManager.getMemoryInfo(memoryInfo);

        // totalMem is in bytes.
        return memoryInfo.totalMem;
    }

    public static String GetTopActivity() {

        // RecentTaskInfo.topActivity is read only from API 29. Below that, or when no task or top
        // activity is known, the result is an empty string.
        if (GetAPILevel() >= Build.VERSION_CODES.Q) {

            ActivityManager activityManager = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();

            if (tasks != null && tasks.size() > 0) {

                // Only the first AppTask is inspected.
                ActivityManager.RecentTaskInfo taskInfo = tasks.get(0).getTaskInfo();

                if (taskInfo.topActivity != null) {

                    return taskInfo.topActivity.getClassName();
                }
            }
        }

        return "";
    }

    public static String GetVkDeqpLevel() {

        return VkQualityHelper.getDeqpLevel(UnityPlayer.currentActivity);
    }

    public static String GetVkQualityResult() {

        return ((TacticoolActivity)UnityPlayer.currentActivity).GetVkQualityResult();
    }

    /**
     * Gets the size of the window visible frame.
     *
     * @return The window visible frame.
     */
    private static Rect GetWindowVisibleDisplayFrame() {

        // The frame is the part of the Unity view's window not covered by system decorations such
        // as the status bar or the soft keyboard, in window-relative screen coordinates.
        Rect rect = new Rect();
        TacticoolActivity tacticoolActivity = (TacticoolActivity)UnityPlayer.currentActivity;
        UnityPlayer unityPlayer = tacticoolActivity.GetUnityPlayer();
        View view = unityPlayer.getView();

        view.getWindowVisibleDisplayFrame(rect);

        return rect;
    }

    public static int GetWindowVisibleDisplayFrameCenterX() {

        Rect rect = GetWindowVisibleDisplayFrame();

        // Rect.centerX is the midpoint of left and right, so a frame from 0 to 1080 gives 540.
        return rect.centerX();
    }

    public static int GetWindowVisibleDisplayFrameCenterY() {

        Rect rect = GetWindowVisibleDisplayFrame();

        return rect.centerY();
    }

    public static int GetWindowVisibleDisplayFrameHeight() {

        Rect rect = GetWindowVisibleDisplayFrame();

        return rect.height();
    }

    public static int GetWindowVisibleDisplayFrameWidth() {

        Rect rect = GetWindowVisibleDisplayFrame();

        return rect.width();
    }

    /**
     * Called for each captured-pointer event once SetPointerCapture(true) has installed the
     * listener. Returning true marks press, release and move events as consumed, and false leaves
     * every other action to default handling.
     */
    private static boolean HandleCapturedPointer(MotionEvent event) {

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_BUTTON_PRESS:
            case MotionEvent.ACTION_DOWN: {

                // ACTION_DOWN and ACTION_UP carry no action button, so they are recorded as bit 1.
                // BUTTON_PRESS and BUTTON_RELEASE use the specific button bit.
                int button = 1;
                if (event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS) {

                    button = event.getActionButton();
                }

                synchronized (CAPTURED_POINTER_LOCK) {

                    sCapturedPointerButtonsPressed |= button;
                    sCapturedPointerButtonState = event.getButtonState();
                }

                return true;
            }
            case MotionEvent.ACTION_BUTTON_RELEASE:
            case MotionEvent.ACTION_UP: {

                int button = 1;
                if (event.getActionMasked() == MotionEvent.ACTION_BUTTON_RELEASE) {

                    button = event.getActionButton();
                }

                synchronized (CAPTURED_POINTER_LOCK) {

                    sCapturedPointerButtonsReleased |= button;
                    sCapturedPointerButtonState = event.getButtonState();
                }

                return true;
            }
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_MOVE: {

                float delta_x = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
                float delta_y = event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);

                // When both relative axes read zero, the event's X and Y are used as the delta
                // instead.
                if (delta_x == 0.0f && delta_y == 0.0f) {

                    delta_x = event.getX();
                    delta_y = event.getY();
                }

                synchronized (CAPTURED_POINTER_LOCK) {

                    sCapturedPointerDeltaX += delta_x;
                    sCapturedPointerDeltaY += delta_y;
                    sCapturedPointerButtonState = event.getButtonState();
                }

                return true;
            }
            default: {

                return false;
            }
        }
    }

    public static boolean IsGooglePlayOnPc() {

        return UnityPlayer.currentActivity.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

    public static boolean IsVkQualityFallback() {

        return ((TacticoolActivity)UnityPlayer.currentActivity).IsVkQualityFallback();
    }

    /**
     * Clears the totals, the bits and the state so that a capture session does not inherit motion
     * or presses from an earlier one.
     */
    private static void ResetCapturedPointerDelta() {

        synchronized (CAPTURED_POINTER_LOCK) {

            sCapturedPointerDeltaX = 0;
            sCapturedPointerDeltaY = 0;

            sCapturedPointerButtonState = 0;
            sCapturedPointerButtonsPressed = 0;
            sCapturedPointerButtonsReleased = 0;
        }
    }

    public static void SetAdvertisingIdCallback(String callbackGameObjectName, String callbackMethodName) {

        ((TacticoolActivity)UnityPlayer.currentActivity).SetAdvertisingIdCallback(callbackGameObjectName, callbackMethodName);
    }

    public static void SetLogData(String message) {

        ((TacticoolActivity)UnityPlayer.currentActivity).SetLogData(message);
    }

    public static void SetNotificationHandler(String gameObject, String method) {

        ((TacticoolActivity)UnityPlayer.currentActivity).SetNotificationHandler(gameObject, method);
    }

    /**
     * Acts on the activity's focused view, and nothing changes when there is none. The listener is
     * set only on API 26 and above, where View.OnCapturedPointerListener exists.
     */
    public static void SetPointerCapture(boolean mode) {

        View currentView = ((TacticoolActivity)UnityPlayer.currentActivity).getCurrentFocus();
        if (currentView == null) {

            return;
        }

        if (mode) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                currentView.setOnCapturedPointerListener(new View.OnCapturedPointerListener() {

                    @Override
                    public boolean onCapturedPointer(View view, MotionEvent event) {

                        return HandleCapturedPointer(event);
                    }
                });
            }

            // The state is reset before capture is requested, so events from the new session
            // accumulate from zero.
            ResetCapturedPointerDelta();
            currentView.requestPointerCapture();
        }
        else {

            // Capture is released before the listener is removed and the state is reset.
            currentView.releasePointerCapture();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                currentView.setOnCapturedPointerListener(null);
            }

            ResetCapturedPointerDelta();
        }
    }

    public static void ShowPopupMessage(String message, boolean lengthLong) {

        int length = (lengthLong) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

        Toast.makeText(UnityPlayer.currentActivity, message, length).show();
    }

    public static void SwitchToUnityActivity() {

        // GetTopActivity returns an empty string below API 29 or when the top activity is unknown.
        // That never matches the class name, so the activity is launched in those cases too.
        String topActivity = GetTopActivity();

        if (!TacticoolActivity.class.getName().equals(topActivity)) {

            // Another activity is on top; bring the Unity activity back to the front.
            Intent launchIntent = new Intent(UnityPlayer.currentActivity, TacticoolActivity.class);
            // If a TacticoolActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the
            // activities above it so that it comes to the front.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(UnityPlayer.currentActivity, launchIntent);
        }
    }

    public static void TestANR() {

        Intent launchIntent = new Intent(UnityPlayer.currentActivity, TacticoolTestActivity.class);
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(UnityPlayer.currentActivity, launchIntent);
    }

    /**
     * Logs a fixed debug line before starting the activity. A null intent returns without starting
     * anything.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
