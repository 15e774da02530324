/*
 * Enum-like class that pairs each render-route name with the int used by native code, from Unknown
 * at -1 through HDMI at 8; IAndroidAudioBridge sends swigValue() and reads results back through
 * swigToEnum.
 */
package com.lanrodex.sdk.jni;

@SuppressWarnings("deprecation")
public final class VxaRenderRoute {
  public static final VxaRenderRoute Unknown = new VxaRenderRoute("Unknown", -1);
  public static final VxaRenderRoute Speakerphone = new VxaRenderRoute("Speakerphone", 0);
  public static final VxaRenderRoute BluetoothSCO = new VxaRenderRoute("BluetoothSCO", 1);
  public static final VxaRenderRoute BLEHeadset = new VxaRenderRoute("BLEHeadset", 2);
  public static final VxaRenderRoute BLEHeadphone = new VxaRenderRoute("BLEHeadphone", 3);
  public static final VxaRenderRoute BluetoothA2DP = new VxaRenderRoute("BluetoothA2DP", 4);
  public static final VxaRenderRoute Wired = new VxaRenderRoute("Wired", 5);
  public static final VxaRenderRoute Earpiece = new VxaRenderRoute("Earpiece", 6);
  public static final VxaRenderRoute USB = new VxaRenderRoute("USB", 7);
  public static final VxaRenderRoute HDMI = new VxaRenderRoute("HDMI", 8);

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static VxaRenderRoute swigToEnum(int swigValue) {
    // Unknown sits at index 0 with value -1, so every lookup misses this fast path. For example, 0
    // finds Speakerphone at index 1 through the scan, -1 finds Unknown, and 9 throws
    // IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + VxaRenderRoute.class + " with value " + swigValue);
  }

  private VxaRenderRoute(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * Sets swigNext to one past the explicit value, so a constant built with the name-only
   * constructor would follow it.
   */
  private VxaRenderRoute(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private VxaRenderRoute(String swigName, VxaRenderRoute swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * The order in this array, not the values, decides the indices that swigToEnum checks first.
   */
  private static VxaRenderRoute[] swigValues = { Unknown, Speakerphone, BluetoothSCO, BLEHeadset, BLEHeadphone, BluetoothA2DP, Wired, Earpiece, USB, HDMI };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
