// Stand-in for the native voice library's JNI surface (com.lanrodex.sdk.jni.androidsdkJNI): only the members the project calls; loads no native code and records what it is told.
package com.lanrodex.sdk.jni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class androidsdkJNI {
  /** What the library was told, in order, e.g. "vxa_notify_audio_route_changed [Wired, Speakerphone]". */
  public static final List<String> TOLD = Collections.synchronizedList(new ArrayList<>());
  /** The Java bridge connected as the director of IAndroidAudioBridge: the library calls the audio system through it. */
  public static volatile IAndroidAudioBridge director;

  private static final Map<Long, int[]> memory = new HashMap<>();
  private static long nextPtr = 1;

  private static synchronized long allocate(int size) {
    memory.put(nextPtr, new int[size]);
    return nextPtr++;
  }

  private static void told(String what) {
    TOLD.add(what);
  }

  public static long new_vxaRenderRouteArray(int nelements) {
    return allocate(nelements);
  }

  public static synchronized void vxaRenderRouteArray_setitem(long ary, int index, int value) {
    memory.get(ary)[index] = value;
  }

  public static void vxa_notify_audio_route_changed(long routes, int count) {
    List<VxaRenderRoute> list = new ArrayList<>();
    synchronized (androidsdkJNI.class) {
      for (int i = 0; i < count; i++) {
        list.add(VxaRenderRoute.swigToEnum(memory.get(routes)[i]));
      }
    }
    told("vxa_notify_audio_route_changed " + list);
  }

  public static void vxa_set_downmix_for_speakerphone_enabled(boolean enabled) {
    told("vxa_set_downmix_for_speakerphone_enabled " + enabled);
  }

  public static long new_IAndroidAudioBridge() {
    return allocate(0);
  }

  public static synchronized void delete_IAndroidAudioBridge(long cPtr) {
    memory.remove(cPtr);
  }

  public static void IAndroidAudioBridge_change_ownership(IAndroidAudioBridge self, long cPtr, boolean takeOrRelease) {
    told("IAndroidAudioBridge_change_ownership " + takeOrRelease);
  }

  public static void IAndroidAudioBridge_director_connect(IAndroidAudioBridge self, long cPtr, boolean memOwn, boolean weakGlobal) {
    director = self;
  }

  // The interface's own implementations: the library's bridge interface does nothing by itself.
  public static void IAndroidAudioBridge_setSpeakerphoneEnabled(long cPtr, IAndroidAudioBridge self, boolean enable) { told("IAndroidAudioBridge_setSpeakerphoneEnabled " + enable); }
  public static boolean IAndroidAudioBridge_setCommunicationDevice(long cPtr, IAndroidAudioBridge self, int route) { told("IAndroidAudioBridge_setCommunicationDevice " + route); return false; }
  public static void IAndroidAudioBridge_clearCommunicationDevice(long cPtr, IAndroidAudioBridge self) { told("IAndroidAudioBridge_clearCommunicationDevice"); }
  public static int IAndroidAudioBridge_getCommunicationDevice(long cPtr, IAndroidAudioBridge self) { told("IAndroidAudioBridge_getCommunicationDevice"); return VxaRenderRoute.Unknown.swigValue(); }
  public static boolean IAndroidAudioBridge_connectBluetoothSco(long cPtr, IAndroidAudioBridge self) { told("IAndroidAudioBridge_connectBluetoothSco"); return false; }
  public static void IAndroidAudioBridge_disconnectBluetoothSco(long cPtr, IAndroidAudioBridge self) { told("IAndroidAudioBridge_disconnectBluetoothSco"); }
  public static int IAndroidAudioBridge_getAndroidAPIVersion(long cPtr, IAndroidAudioBridge self) { told("IAndroidAudioBridge_getAndroidAPIVersion"); return 0; }
  public static void IAndroidAudioBridge_registerAudioRouteChangeListeners(long cPtr, IAndroidAudioBridge self) { told("IAndroidAudioBridge_registerAudioRouteChangeListeners"); }
  public static void IAndroidAudioBridge_unregisterAudioRouteChangeListeners(long cPtr, IAndroidAudioBridge self) { told("IAndroidAudioBridge_unregisterAudioRouteChangeListeners"); }
  public static void IAndroidAudioBridge_registerAudioInterruptionListener(long cPtr, IAndroidAudioBridge self) { told("IAndroidAudioBridge_registerAudioInterruptionListener"); }
  public static void IAndroidAudioBridge_unregisterAudioInterruptionListener(long cPtr, IAndroidAudioBridge self) { told("IAndroidAudioBridge_unregisterAudioInterruptionListener"); }
  public static void IAndroidAudioBridge_setAudioProcessingMode(long cPtr, IAndroidAudioBridge self, int mode) { told("IAndroidAudioBridge_setAudioProcessingMode " + mode); }

  // A subclass calling up to the interface reaches the same implementations.
  public static void IAndroidAudioBridge_setSpeakerphoneEnabledSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self, boolean enable) { IAndroidAudioBridge_setSpeakerphoneEnabled(cPtr, self, enable); }
  public static boolean IAndroidAudioBridge_setCommunicationDeviceSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self, int route) { return IAndroidAudioBridge_setCommunicationDevice(cPtr, self, route); }
  public static void IAndroidAudioBridge_clearCommunicationDeviceSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) { IAndroidAudioBridge_clearCommunicationDevice(cPtr, self); }
  public static int IAndroidAudioBridge_getCommunicationDeviceSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) { return IAndroidAudioBridge_getCommunicationDevice(cPtr, self); }
  public static boolean IAndroidAudioBridge_connectBluetoothScoSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) { return IAndroidAudioBridge_connectBluetoothSco(cPtr, self); }
  public static void IAndroidAudioBridge_disconnectBluetoothScoSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) { IAndroidAudioBridge_disconnectBluetoothSco(cPtr, self); }
  public static int IAndroidAudioBridge_getAndroidAPIVersionSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) { return IAndroidAudioBridge_getAndroidAPIVersion(cPtr, self); }
  public static void IAndroidAudioBridge_registerAudioRouteChangeListenersSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) { IAndroidAudioBridge_registerAudioRouteChangeListeners(cPtr, self); }
  public static void IAndroidAudioBridge_unregisterAudioRouteChangeListenersSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) { IAndroidAudioBridge_unregisterAudioRouteChangeListeners(cPtr, self); }
  public static void IAndroidAudioBridge_registerAudioInterruptionListenerSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) { IAndroidAudioBridge_registerAudioInterruptionListener(cPtr, self); }
  public static void IAndroidAudioBridge_unregisterAudioInterruptionListenerSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) { IAndroidAudioBridge_unregisterAudioInterruptionListener(cPtr, self); }
  public static void IAndroidAudioBridge_setAudioProcessingModeSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self, int mode) { IAndroidAudioBridge_setAudioProcessingMode(cPtr, self, mode); }
}
