/*
 * Enum-like class that pairs each processing-mode name with the int passed to native code;
 * swigToEnum turns a native int back into the matching constant.
 */
package com.lanrodex.sdk.jni;

@SuppressWarnings("deprecation")
public final class VxaAudioProcessingMode {
  public static final VxaAudioProcessingMode Normal = new VxaAudioProcessingMode("Normal", 0);
  public static final VxaAudioProcessingMode Voice = new VxaAudioProcessingMode("Voice", 1);

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static VxaAudioProcessingMode swigToEnum(int swigValue) {
    // The fast path applies when the value equals its array index, as with 0 for Normal and 1 for
    // Voice. Otherwise a linear scan runs, and a value such as 2 ends in IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + VxaAudioProcessingMode.class + " with value " + swigValue);
  }

  private VxaAudioProcessingMode(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private VxaAudioProcessingMode(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private VxaAudioProcessingMode(String swigName, VxaAudioProcessingMode swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Declared after the constants, so static initialization fills it with instances that already
   * exist; this order sets the indices the fast path relies on.
   */
  private static VxaAudioProcessingMode[] swigValues = { Normal, Voice };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
