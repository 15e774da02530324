/*
 * Opaque holder for a native pointer to a render route; it never frees that pointer, and futureUse
 * is ignored.
 */
package com.lanrodex.sdk.jni;

public class SWIGTYPE_p_VxaRenderRoute {
  private transient long swigCPtr;

  protected SWIGTYPE_p_VxaRenderRoute(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_VxaRenderRoute() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_VxaRenderRoute obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
