/*
 * Routes log statements to a LoggerBackend. The level shortcuts all delegate to the abstract
 * atLevel, and logRecord hands finished records to the backend under a recursion guard. A
 * RuntimeException raised while logging goes to the backend's error handler; if that handler also
 * throws, a one-line report goes to standard error instead.
 */
package com.google.android.libraries.play.games.internal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public abstract class AbstractLogger {
  /**
   * Set once in the constructor; it answers loggability and the backend name, and receives both
   * records and errors.
   */
  private final LoggerBackend backend;

  /**
   * Last-resort reporting path that bypasses the backend, writing the record's time, its source
   * location when known, and the message to standard error.
   */
  private static void reportLoggingError(String str, LogRecord record) {
    StringBuilder sb = new StringBuilder();
    // Record timestamps are in nanoseconds and are converted to milliseconds for Date, so
    // 1_500_000_000 ns becomes 1500 ms.
    Date date = new Date(TimeUnit.NANOSECONDS.toMillis(record.getTimestampNanos()));
    sb.append(new SimpleDateFormat("").format(date));
    sb.append(": logging error [");
    LogSource source = record.getSource();
    // The location is appended only for a known source, in the form class.method:line.
    if (source != LogSource.UNKNOWN) {
      sb.append(source.className());
      sb.append('.');
      sb.append(source.methodName());
      sb.append(':');
      sb.append(source.lineNumber());
    }
    sb.append("]: ").append(str);
    String sb2 = sb.toString();
    System.err.println(sb2);
    System.err.flush();
  }

  /**
   * Each shortcut below calls this with its fixed Level, and the subclass decides which builder to
   * return.
   */
  public abstract LogMessageBuilder atLevel(Level level);

  public final LogMessageBuilder severe() {
    return atLevel(Level.SEVERE);
  }

  public final LogMessageBuilder warning() {
    return atLevel(Level.WARNING);
  }

  public final LogMessageBuilder info() {
    return atLevel(Level.INFO);
  }

  public final LogMessageBuilder fine() {
    return atLevel(Level.FINE);
  }

  protected final String getBackendName() {
    return this.backend.getName();
  }

  protected final boolean isLoggable(Level level) {
    return this.backend.isLoggable(level);
  }

  final void logRecord(LogRecord record) {
    try {
      RecursionGuard recursionGuard = RecursionGuard.enter();
      try {
        // A depth over 100 means logging has re-entered itself, so the record is reported to
        // standard error rather than sent to the backend again.
        if (recursionGuard.depth() <= 100) {
          this.backend.log(record);
        } else {
          reportLoggingError("unbounded recursion in log statement", record);
        }
      } catch (Throwable th) {
        // The guard is also closed on the failure path so the depth count is restored before
        // rethrowing; a failure while closing is attached as a suppressed exception.
        if (recursionGuard != null) {
          try {
            recursionGuard.close();
          } catch (Throwable th2) {
            th.addSuppressed(th2);
          }
        }
        throw th;
      }
      recursionGuard.close();
    } catch (RuntimeException e) {
      try {
        this.backend.handleError(e, record);
      } catch (RuntimeException e2) {
        String name = e2.getClass().getName();
        String message = e2.getMessage();
        // The capacity covers the name, the two-character separator and the message;
        // String.valueOf turns a null message into the text null.
        StringBuilder sb = new StringBuilder(String.valueOf(name).length() + 2 + String.valueOf(message).length());
        sb.append(name);
        sb.append(": ");
        sb.append(message);
        reportLoggingError(sb.toString(), record);
        // A RuntimeException while printing the stack trace is ignored, so this error path does
        // not throw that exception back to the caller.
        try {
          e2.printStackTrace(System.err);
        } catch (RuntimeException e3) {
        }
      }
    }
  }

  protected AbstractLogger(LoggerBackend loggerBackend) {
    this.backend = loggerBackend;
  }
}
