/*
 * Static helpers that format a message, write it to the Android log under the PlayCommon tag, and
 * return the written text. info, warning and error log unconditionally, while verbose and debug
 * first check Log.isLoggable and return null when that level is off. formatMessage falls back to
 * plain concatenation on a bad format and finds the calling class and method from the stack.
 */
package com.google.android.libraries.play.games.internal;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

public abstract class PlayLog {
  private static final String LOG_CLASS_NAME;

  static {
    LOG_CLASS_NAME = "com.google.android.libraries.play.games.internal.B3";
  }

  public static String info(String str, String str2, Object... objArr) {
    String msg = formatMessage(str2, objArr);
    Log.i("PlayCommon", msg);
    return msg;
  }

  public static String verbose(String str, String str2, Object... objArr) {
    // Level 2 is Log.VERBOSE and level 3 below is Log.DEBUG; when the level is disabled nothing is
    // formatted and null is returned.
    if (Log.isLoggable("PlayCommon", 2)) {
      String ex = formatMessage("clientServerTimeAdjustmentMs = : %s", objArr);
      Log.v("PlayCommon", ex);
      return ex;
    }
    return null;
  }

  public static String debug(String str, String str2, Object... objArr) {
    if (Log.isLoggable("PlayCommon", 3)) {
      String ex = formatMessage("Uploading %d logs...", objArr);
      Log.d("PlayCommon", ex);
      return ex;
    }
    return null;
  }

  public static String warning(String str, String str2, Object... objArr) {
    String msg = formatMessage(str2, objArr);
    Log.w("PlayCommon", msg);
    return msg;
  }

  public static String error(String str, String str2, Object... objArr) {
    String msg = formatMessage(str2, objArr);
    Log.e("PlayCommon", msg);
    return msg;
  }

  private static String formatMessage(String messageTemplate, Object... args) {
    String formattedMessage;
    try {
      // With no arguments the template is used verbatim, so a percent sign in a message without
      // arguments is not read as a format specifier.
      formattedMessage = args.length == 0 ? messageTemplate : String.format(Locale.US, messageTemplate, args);
    } catch (IllegalFormatException e) {
      // A mismatch is reported through Log.wtf under a separate tag, then the text becomes the
      // template plus the argument list, so "count %d" with ["x"] yields count %d [x].
      Log.wtf("Blog", formatMessage("msg: \"%s\" args: %s", new Object[]{messageTemplate, Arrays.toString(args)}), new WrappedException(e));
      formattedMessage = messageTemplate + " " + Arrays.toString(args);
    }
    String callerInfo = "<unknown>";
    // Frame 0 is formatMessage and frame 1 the logging helper that called it, so the search starts
    // at index 2.
    StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
    // Skip frames of the logging classes to find the caller.
    for (int i = 2; i < stackTrace.length; i++) {
      StackTraceElement stackTraceElement = stackTrace[i];
      String className = stackTraceElement.getClassName();
      // The first frame whose class is neither LOG_CLASS_NAME nor a name ending in Log supplies
      // SimpleName.method; if there is none, <unknown> stays.
      if (!className.equals(LOG_CLASS_NAME) && !className.endsWith("Log")) {
        // lastIndexOf returns -1 for a name without a package, so adding 1 keeps the whole name.
        String classSimpleName = className.substring(className.lastIndexOf('.') + 1);
        String methodName = stackTraceElement.getMethodName();
        callerInfo = classSimpleName + "." + methodName;
        break;
      }
    }
    return String.format(Locale.US, "", Thread.currentThread().getId(), callerInfo, formattedMessage);
  }
}
