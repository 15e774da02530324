/*
 * Singleton logger that writes to Logcat and copies messages to an optional LogStorage sink.
 * Verbose, debug and function-trace output reaches Logcat only when the app is debuggable or when
 * log levels read once at construction allow it. Warnings and errors reach Logcat unconditionally.
 * A sink set through setLogSink receives messages regardless of those flags.
 */
package games.my.mrgs.internal;

import android.util.Log;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.logger.LogStorage;

public final class ServiceLogger {
  private static final String SENSITIVE_LOG_TAG = "MRGService.function";
  private static final String COMMON_LOG_TAG = "MRGService";
  private static volatile ServiceLogger instance;
  private LogStorage logSink;
  /**
   * Levels 2 and 3 are Log.VERBOSE and Log.DEBUG. The flags are fixed at construction, so later
   * changes to the log level do not affect this instance.
   */
  private final boolean verboseEnabled = this.isLoggable("MRGService", 2);
  private final boolean debugEnabled = this.isLoggable("MRGService", 3);
  private final boolean functionLogEnabled = this.isLoggable("MRGService.function", 2);

  ServiceLogger() {}

  public static ServiceLogger getInstance() {
    ServiceLogger localInstance = instance;
    if (localInstance == null) {
      synchronized(ServiceLogger.class) {
        localInstance = instance;
        if (localInstance == null) {
          // Double-checked locking on a volatile field; the local copy avoids a second volatile
          // read on the fast path.
          instance = localInstance = new ServiceLogger();
        }
      }
    }
    return localInstance;
  }

  private boolean isLoggable(String tag, int level) {
    boolean result;
    try {
      result = Log.isLoggable(tag, level);
    } catch (Throwable e) {
      // Any failure counts as not loggable.
      result = false;
    }
    return result;
  }

  // Logs the caller's class, method and line number
  private void logFunctionTrace(boolean forceLog) {
    // Skipped unless the app is debuggable, the caller forces it, or function logging is enabled
    // for its tag.
    if (!MRGService.getInstance().isDebuggable() && !forceLog && !this.functionLogEnabled) return;

    // Frame 0 is this method and frame 1 the public entry point, so index 3 lies two calls above
    // that entry point. Adding or removing a wrapper changes which method is reported.
    StackTraceElement[] stackTrace = (new Throwable()).fillInStackTrace().getStackTrace();
    Log.d(SENSITIVE_LOG_TAG, stackTrace[3].getClassName() + "." + stackTrace[3].getMethodName() + ":" + stackTrace[3].getLineNumber());
  }

  private void writeLog(String msg, boolean sinkOnly) {
    if (MRGService.getInstance().isDebuggable() || this.verboseEnabled) {
      Log.v(COMMON_LOG_TAG, msg);
    }

    // Read into a local once, so a concurrent setLogSink(null) cannot null it between the check
    // and the append.
    LogStorage logStorage = this.logSink;
    // Passing true keeps the message out of the sink; Logcat output depends only on the flags
    // above.
    if (logStorage != null && !sinkOnly) {
      logStorage.append(msg);
    }
  }

  public void debug(String msg) {
    // Debug messages reach Logcat only when the app is debuggable or debug logging is enabled, but
    // always reach a sink that is set.
    if (MRGService.getInstance().isDebuggable() || this.debugEnabled) {
      Log.d(COMMON_LOG_TAG, msg);
    }

    LogStorage logStorage = this.logSink;
    if (logStorage != null) {
      logStorage.append(msg);
    }
  }

  public void error(String msg) {
    Log.e(COMMON_LOG_TAG, msg);
    LogStorage logStorage = this.logSink;
    if (logStorage != null) {
      logStorage.append(msg);
    }
  }

  public void logErrorWithThrowable(String msg, Throwable throwable) {
    // The sink gets the combined text without the stack trace, which only Logcat receives.
    String fullMsg = msg + " " + throwable.getMessage();
    Log.e(COMMON_LOG_TAG, fullMsg, throwable);
    LogStorage logStorage = this.logSink;
    if (logStorage != null) {
      logStorage.append(fullMsg);
    }
  }

  public void logThrowable(Throwable throwable) {
    Log.e(COMMON_LOG_TAG, throwable.getMessage(), throwable);
    LogStorage logStorage = this.logSink;
    if (logStorage != null) {
      // The sink stores toString(), the class name plus message, while Logcat also gets the trace.
      logStorage.append(throwable.toString());
    }
  }

  void setLogSink(LogStorage logSink) {
    this.logSink = logSink;
  }

  public void logCurrentFunction() {
    this.logFunctionTrace(false);
  }

  public void logCurrentFunctionWithFlag(boolean forceLog) {
    this.logFunctionTrace(forceLog);
  }

  public void logVerbose(String msg) {
    this.writeLog(msg, false);
  }

  public void logMessage(String msg) {
    this.logVerbose(msg);
  }

  public void warn(String msg) {
    Log.w(COMMON_LOG_TAG, msg);
    LogStorage logStorage = this.logSink;
    if (logStorage != null) {
      logStorage.append(msg);
    }
  }

  public void logStackTrace(String context) {
    this.debug("printStackTrace for function call: " + context);
    StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
    // The first three frames, which include getStackTrace and this method, are skipped; each
    // remaining frame becomes its own debug line.
    if (stackTraceElements != null && stackTraceElements.length > 3) {
      for(int i = 3; i < stackTraceElements.length; ++i) {
        this.debug(stackTraceElements[i].toString());
      }
    }
  }
}
