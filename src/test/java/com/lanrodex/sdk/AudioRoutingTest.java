package com.lanrodex.sdk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;

import com.lanrodex.sdk.jni.IAndroidAudioBridge;
import com.lanrodex.sdk.jni.VxaAudioProcessingMode;
import com.lanrodex.sdk.jni.VxaRenderRoute;
import com.lanrodex.sdk.jni.androidsdkJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The native voice library, played here, reaches the audio system through the bridge that the voice
 * plugin connects to it as its director, and is told the available routes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private IAndroidAudioBridge bridge;

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Before
    public void setUp() {
        androidsdkJNI.TOLD.clear();
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        ShadowAudioManager shadow = shadowOf(audio);
        shadow.setOutputDevices(Arrays.asList(speaker, device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
        shadow.setAvailableCommunicationDevices(Arrays.asList(speaker, device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)));
    }

    @After
    public void tearDown() {
        if (bridge != null) {
            bridge.unregisterAudioInterruptionListener();
            bridge.unregisterAudioRouteChangeListeners();
        }
    }

    /** Serves the main looper until the library has been told the line. */
    private static void awaitTold(String line) throws InterruptedException {
        MrgsHost.await(() -> androidsdkJNI.TOLD.contains(line), 10000);
        assertTrue(androidsdkJNI.TOLD + " lacks " + line, androidsdkJNI.TOLD.contains(line));
    }

    @Test
    public void reportsTheRoutesAndSteersTheDeviceTheLibraryAsksFor() throws Exception {
        AndroidAudioBridge created = new AndroidAudioBridge(app);
        bridge = androidsdkJNI.director;
        assertSame(created, bridge);
        assertEquals("[vxa_set_downmix_for_speakerphone_enabled true]", androidsdkJNI.TOLD.toString());
        assertEquals(35, bridge.getAndroidAPIVersion());

        // without Bluetooth permission only A2DP is reported among the Bluetooth routes
        bridge.registerAudioRouteChangeListeners();
        awaitTold("vxa_notify_audio_route_changed [Speakerphone, BluetoothA2DP]");
        // permission granted, then a wired headset is plugged in
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(audio).addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET), true);
        awaitTold("vxa_notify_audio_route_changed [Speakerphone, BluetoothSCO, BluetoothA2DP, Wired]");

        assertTrue(bridge.setCommunicationDevice(VxaRenderRoute.Speakerphone));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        assertSame(VxaRenderRoute.Speakerphone, bridge.getCommunicationDevice());

        bridge.registerAudioInterruptionListener();
        bridge.setAudioProcessingMode(VxaAudioProcessingMode.Voice);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        bridge.setSpeakerphoneEnabled(true);
        // a phone call takes the audio focus and the mode; when it hands focus back, the voice mode returns
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        audio.setMode(AudioManager.MODE_NORMAL);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        bridge.setAudioProcessingMode(VxaAudioProcessingMode.Normal);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        bridge.clearCommunicationDevice();
        assertEquals(null, audio.getCommunicationDevice());
    }

    @Test
    public void speakerphoneIsToggledBeforeAnyCommunicationDeviceIsChosen() {
        new AndroidAudioBridge(app);
        bridge = androidsdkJNI.director;
        bridge.registerAudioInterruptionListener();
        bridge.setSpeakerphoneEnabled(true);
        assertSame(VxaRenderRoute.Unknown, bridge.getCommunicationDevice());
    }
}
