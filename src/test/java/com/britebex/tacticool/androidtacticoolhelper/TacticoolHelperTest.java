package com.britebex.tacticool.androidtacticoolhelper;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.huawei.android.util.HwNotchSizeUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The static helpers as the game's C# code calls them, on the activity the engine made current. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.ShadowGoogleApiAvailabilityLight.class)
public class TacticoolHelperTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        HwNotchSizeUtil.notchSize = null;
    }

    private static TacticoolActivity start(Intent launch) {
        return Robolectric.buildActivity(TacticoolActivity.class, launch).setup().get();
    }

    private Intent launch() {
        return new Intent(app, TacticoolActivity.class);
    }

    private static void topActivityIs(Context context, Class<?> top) {
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(context, top);
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));
    }

    @Test
    public void answersTheDeviceAndScreenQueriesFromTheCurrentActivity() {
        shadowOf(app.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 6L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        TacticoolActivity activity = start(launch().setData(Uri.parse("tacticool://clan?id=7")).putExtra("lineArgs", "-log"));
        topActivityIs(activity, TacticoolActivity.class);

        assertEquals(35, TacticoolHelper.GetAPILevel());
        assertEquals("en_US", TacticoolHelper.GetDefaultLocale());
        assertEquals("tacticool://clan?id=7", TacticoolHelper.GetIntentData());
        assertEquals("-log", TacticoolHelper.GetLineArgs());
        assertTrue(TacticoolHelper.IsGooglePlayOnPc());
        assertEquals(6L << 30, TacticoolHelper.GetSystemMemorySize());
        assertEquals(TacticoolActivity.class.getName(), TacticoolHelper.GetTopActivity());
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(activity.getResources().getDimensionPixelSize(id), TacticoolHelper.GetStatusBarHeight());
        assertTrue(TacticoolHelper.GetStatusBarHeight() > 0);
        // no cutout on this screen
        assertEquals(0, TacticoolHelper.GetSafeInsetTop() + TacticoolHelper.GetSafeInsetBottom()
                + TacticoolHelper.GetSafeInsetLeft() + TacticoolHelper.GetSafeInsetRight());
        android.graphics.Rect frame = new android.graphics.Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        assertTrue(frame.width() > 0);
        assertEquals(frame.width(), TacticoolHelper.GetWindowVisibleDisplayFrameWidth());
        assertEquals(frame.height(), TacticoolHelper.GetWindowVisibleDisplayFrameHeight());
        assertEquals(frame.centerX(), TacticoolHelper.GetWindowVisibleDisplayFrameCenterX());
        assertEquals(frame.centerY(), TacticoolHelper.GetWindowVisibleDisplayFrameCenterY());
    }

    @Test
    public void takesTheNotchHeightFromTheVendorApiAndReportsNoneWithoutIt() {
        start(launch());
        assertEquals(0, TacticoolHelper.GetNotchHeight());
        HwNotchSizeUtil.notchSize = new int[]{420, 88};
        assertEquals(88, TacticoolHelper.GetNotchHeight());
    }

    @Test
    public void deletesTheNotificationChannelsThePayloadDoesNotName() {
        start(launch());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String id : new String[]{"news", "chat", "events", "promo"}) {
            manager.createNotificationChannel(new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT));
        }
        assertTrue(TacticoolHelper.AreNotificationsEnabled());
        TacticoolHelper.DeleteUnlistedNotificationChannels("news/events");
        List<String> left = new ArrayList<>();
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            left.add(channel.getId());
        }
        Collections.sort(left);
        assertEquals("[events, news]", left.toString());

        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(TacticoolHelper.AreNotificationsEnabled());
    }

    private static MotionEvent pointer(int action, float x, float y, int buttonState) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, buttonState, 1, 1, 0, 0, 0x20004 /* SOURCE_MOUSE_RELATIVE */, 0);
    }

    @Test
    public void sumsCapturedPointerMotionAndButtonsUntilConsumed() {
        TacticoolActivity activity = start(launch());
        View window = activity.getWindow().getDecorView();
        // the device's part: Robolectric answers getCurrentFocus from what it is told
        shadowOf(activity).setCurrentFocus(window.findFocus());
        assertSame(activity.GetUnityPlayer().getView(), activity.getCurrentFocus());
        TacticoolHelper.SetPointerCapture(true);
        // the system grants the capture asked for, then sends the mouse's relative events down the focus
        ReflectionHelpers.callInstanceMethod(window.getViewRootImpl(), "handlePointerCaptureChanged", ClassParameter.from(boolean.class, true));
        window.dispatchCapturedPointerEvent(pointer(MotionEvent.ACTION_MOVE, 3, -1, 0));
        window.dispatchCapturedPointerEvent(pointer(MotionEvent.ACTION_DOWN, 0, 0, MotionEvent.BUTTON_PRIMARY));
        MotionEvent press = pointer(MotionEvent.ACTION_BUTTON_PRESS, 0, 0, MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_SECONDARY);
        press.setActionButton(MotionEvent.BUTTON_SECONDARY);
        window.dispatchCapturedPointerEvent(press);
        window.dispatchCapturedPointerEvent(pointer(MotionEvent.ACTION_MOVE, 4, 2, MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_SECONDARY));

        assertEquals(3, TacticoolHelper.GetCapturedPointerButtonState());
        assertEquals(3, TacticoolHelper.ConsumeCapturedPointerButtonsPressed());
        assertEquals(0, TacticoolHelper.ConsumeCapturedPointerButtonsPressed());
        assertEquals(7f, TacticoolHelper.ConsumeCapturedPointerDeltaX(), 0f);
        assertEquals(1f, TacticoolHelper.ConsumeCapturedPointerDeltaY(), 0f);
        assertEquals(0f, TacticoolHelper.ConsumeCapturedPointerDeltaX(), 0f);

        window.dispatchCapturedPointerEvent(pointer(MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(1, TacticoolHelper.ConsumeCapturedPointerButtonsReleased());
        assertEquals(0, TacticoolHelper.GetCapturedPointerButtonState());

        // releasing clears what was not consumed, and later events are not recorded
        window.dispatchCapturedPointerEvent(pointer(MotionEvent.ACTION_MOVE, 5, 5, 0));
        TacticoolHelper.SetPointerCapture(false);
        assertEquals(0f, TacticoolHelper.ConsumeCapturedPointerDeltaX(), 0f);
        window.dispatchCapturedPointerEvent(pointer(MotionEvent.ACTION_MOVE, 5, 5, 0));
        assertEquals(0f, TacticoolHelper.ConsumeCapturedPointerDeltaX(), 0f);
    }

    @Test
    public void runsTheAppActionsOnTheCurrentActivity() {
        TacticoolActivity activity = start(launch());
        TacticoolHelper.ShowPopupMessage("Saved", true);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        TacticoolHelper.SetLogData("match=42");
        assertEquals("match=42", activity.GetLogData());

        app.getSharedPreferences("vkquality", Context.MODE_PRIVATE).edit().putInt("pending_launches", 2).commit();
        TacticoolHelper.ConfirmGraphicsStartup();
        assertEquals(0, app.getSharedPreferences("vkquality", Context.MODE_PRIVATE).getInt("pending_launches", -1));

        TacticoolHelper.TestANR();
        Intent test = shadowOf(activity).getNextStartedActivity();
        assertEquals(TacticoolTestActivity.class.getName(), test.getComponent().getClassName());
        TacticoolTestActivity screen = Robolectric.buildActivity(TacticoolTestActivity.class, test).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            labels.add(((Button) buttons.getChildAt(i)).getText().toString());
        }
        assertEquals("[Deadlock, Sleep, Infinite loop]", labels.toString());

        // the test screen is on top: SwitchToUnityActivity brings the Unity activity back over it
        topActivityIs(activity, TacticoolTestActivity.class);
        TacticoolHelper.SwitchToUnityActivity();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(TacticoolActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        // already on top: nothing is started
        topActivityIs(activity, TacticoolActivity.class);
        TacticoolHelper.SwitchToUnityActivity();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
