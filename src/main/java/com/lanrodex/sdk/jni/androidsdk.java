package com.lanrodex.sdk.jni;

/**
 * The native voice library's free functions, as the Java side calls them.
 */
public class androidsdk {
  /**
   * Allocates a native array of nelements routes; null if the library could not allocate it.
   */
  public static SWIGTYPE_p_VxaRenderRoute new_vxaRenderRouteArray(int nelements) {
    long cPtr = androidsdkJNI.new_vxaRenderRouteArray(nelements);
    return (cPtr == 0) ? null : new SWIGTYPE_p_VxaRenderRoute(cPtr, false);
  }

  public static void vxaRenderRouteArray_setitem(SWIGTYPE_p_VxaRenderRoute ary, int index, VxaRenderRoute value) {
    androidsdkJNI.vxaRenderRouteArray_setitem(SWIGTYPE_p_VxaRenderRoute.getCPtr(ary), index, value.swigValue());
  }

  /**
   * Tells the library which output routes are available: the first count entries of routes.
   */
  public static void vxa_notify_audio_route_changed(SWIGTYPE_p_VxaRenderRoute routes, int count) {
    androidsdkJNI.vxa_notify_audio_route_changed(SWIGTYPE_p_VxaRenderRoute.getCPtr(routes), count);
  }

  public static void vxa_set_downmix_for_speakerphone_enabled(boolean enabled) {
    androidsdkJNI.vxa_set_downmix_for_speakerphone_enabled(enabled);
  }
}
