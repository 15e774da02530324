/*
 * Wraps a native audio-bridge object so Android audio routing (speakerphone, communication device,
 * Bluetooth SCO, route and interruption listeners, processing mode) can be driven from native code
 * and overridden in Java. Each instance holds a native pointer and an ownership flag. Every public
 * operation forwards that pointer and this object to androidsdkJNI, using the plain entry for the
 * exact class and the SwigExplicit entry for subclasses. The public constructor creates and owns
 * the native object, then connects it back to this instance; delete, finalize or
 * swigDirectorDisconnect release it.
 */
package com.lanrodex.sdk.jni;

public class IAndroidAudioBridge {
  /**
   * Address of the native peer; it becomes 0 once delete has run.
   */
  private transient long swigCPtr;
  /**
   * True when this wrapper must free the native object in delete; the ownership methods and
   * swigDirectorDisconnect change it.
   */
  protected transient boolean swigCMemOwn;

  protected IAndroidAudioBridge(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Static so that it accepts null, which maps to a 0 pointer.
   */
  protected static long getCPtr(IAndroidAudioBridge obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, and it zeroes the pointer, so a second call (or finalize after an explicit
   * delete) does nothing; the native object is freed only when this wrapper owns it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        androidsdkJNI.delete_IAndroidAudioBridge(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    // Updates the native side as well, so both sides agree on who frees the object.
    androidsdkJNI.IAndroidAudioBridge_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    androidsdkJNI.IAndroidAudioBridge_change_ownership(this, swigCPtr, true);
  }

  public void setSpeakerphoneEnabled(boolean enable) {
    // An instance of exactly this class uses the normal native entry. A subclass instance uses the
    // SwigExplicit entry, which runs the native base implementation directly, so a Java override
    // that calls super does not loop back into itself.
    if (getClass() == IAndroidAudioBridge.class) {
      androidsdkJNI.IAndroidAudioBridge_setSpeakerphoneEnabled(swigCPtr, this, enable);
    } else {
      androidsdkJNI.IAndroidAudioBridge_setSpeakerphoneEnabledSwigExplicitIAndroidAudioBridge(swigCPtr, this, enable);
    }
  }

  public boolean setCommunicationDevice(VxaRenderRoute route) {
    if (getClass() == IAndroidAudioBridge.class) {
      // route.swigValue() is evaluated before the native call, so a null route throws
      // NullPointerException there.
      return androidsdkJNI.IAndroidAudioBridge_setCommunicationDevice(swigCPtr, this, route.swigValue());
    } else {
      return androidsdkJNI.IAndroidAudioBridge_setCommunicationDeviceSwigExplicitIAndroidAudioBridge(swigCPtr, this, route.swigValue());
    }
  }

  public void clearCommunicationDevice() {
    if (getClass() == IAndroidAudioBridge.class) {
      androidsdkJNI.IAndroidAudioBridge_clearCommunicationDevice(swigCPtr, this);
    } else {
      androidsdkJNI.IAndroidAudioBridge_clearCommunicationDeviceSwigExplicitIAndroidAudioBridge(swigCPtr, this);
    }
  }

  public VxaRenderRoute getCommunicationDevice() {
    // The native int is mapped back through VxaRenderRoute.swigToEnum, which throws
    // IllegalArgumentException for a value with no matching constant.
    return VxaRenderRoute.swigToEnum(getClass() == IAndroidAudioBridge.class ? androidsdkJNI.IAndroidAudioBridge_getCommunicationDevice(swigCPtr, this) : androidsdkJNI.IAndroidAudioBridge_getCommunicationDeviceSwigExplicitIAndroidAudioBridge(swigCPtr, this));
  }

  public boolean connectBluetoothSco() {
    if (getClass() == IAndroidAudioBridge.class) {
      return androidsdkJNI.IAndroidAudioBridge_connectBluetoothSco(swigCPtr, this);
    } else {
      return androidsdkJNI.IAndroidAudioBridge_connectBluetoothScoSwigExplicitIAndroidAudioBridge(swigCPtr, this);
    }
  }

  public void disconnectBluetoothSco() {
    if (getClass() == IAndroidAudioBridge.class) {
      androidsdkJNI.IAndroidAudioBridge_disconnectBluetoothSco(swigCPtr, this);
    } else {
      androidsdkJNI.IAndroidAudioBridge_disconnectBluetoothScoSwigExplicitIAndroidAudioBridge(swigCPtr, this);
    }
  }

  public int getAndroidAPIVersion() {
    return (getClass() == IAndroidAudioBridge.class) ? androidsdkJNI.IAndroidAudioBridge_getAndroidAPIVersion(swigCPtr, this) : androidsdkJNI.IAndroidAudioBridge_getAndroidAPIVersionSwigExplicitIAndroidAudioBridge(swigCPtr, this);
  }

  public void registerAudioRouteChangeListeners() {
    if (getClass() == IAndroidAudioBridge.class) {
      androidsdkJNI.IAndroidAudioBridge_registerAudioRouteChangeListeners(swigCPtr, this);
    } else {
      androidsdkJNI.IAndroidAudioBridge_registerAudioRouteChangeListenersSwigExplicitIAndroidAudioBridge(swigCPtr, this);
    }
  }

  public void unregisterAudioRouteChangeListeners() {
    if (getClass() == IAndroidAudioBridge.class) {
      androidsdkJNI.IAndroidAudioBridge_unregisterAudioRouteChangeListeners(swigCPtr, this);
    } else {
      androidsdkJNI.IAndroidAudioBridge_unregisterAudioRouteChangeListenersSwigExplicitIAndroidAudioBridge(swigCPtr, this);
    }
  }

  public void registerAudioInterruptionListener() {
    if (getClass() == IAndroidAudioBridge.class) {
      androidsdkJNI.IAndroidAudioBridge_registerAudioInterruptionListener(swigCPtr, this);
    } else {
      androidsdkJNI.IAndroidAudioBridge_registerAudioInterruptionListenerSwigExplicitIAndroidAudioBridge(swigCPtr, this);
    }
  }

  public void unregisterAudioInterruptionListener() {
    if (getClass() == IAndroidAudioBridge.class) {
      androidsdkJNI.IAndroidAudioBridge_unregisterAudioInterruptionListener(swigCPtr, this);
    } else {
      androidsdkJNI.IAndroidAudioBridge_unregisterAudioInterruptionListenerSwigExplicitIAndroidAudioBridge(swigCPtr, this);
    }
  }

  public void setAudioProcessingMode(VxaAudioProcessingMode mode) {
    if (getClass() == IAndroidAudioBridge.class) {
      androidsdkJNI.IAndroidAudioBridge_setAudioProcessingMode(swigCPtr, this, mode.swigValue());
    } else {
      androidsdkJNI.IAndroidAudioBridge_setAudioProcessingModeSwigExplicitIAndroidAudioBridge(swigCPtr, this, mode.swigValue());
    }
  }

  public IAndroidAudioBridge() {
    // Allocates the native object and marks this wrapper as its owner.
    this(androidsdkJNI.new_IAndroidAudioBridge(), true);
    // Links the native object to this Java instance, so native calls to the virtual methods reach
    // overrides in a subclass.
    androidsdkJNI.IAndroidAudioBridge_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  protected void swigDirectorDisconnect() {
    // Ownership is dropped first, so delete only zeroes the pointer and does not free the native
    // object.
    swigCMemOwn = false;
    delete();
  }

}
