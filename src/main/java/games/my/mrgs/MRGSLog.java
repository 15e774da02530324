package games.my.mrgs;

import games.my.mrgs.internal.ServiceLogger;

/**
 * Accessor for MRGS internal logging system.
 */
public final class MRGSLog
{
    /**
     * This equals the tag literal MRGSList passes directly to Log.e.
     */
    public static final String LOG_TAG = "MRGService";

    /**
     * Package-private. MRGSMetrics uses it for its "[METRICS]" lines, which are written at verbose
     * level.
     */
    static void trace(String message)
    {
        ServiceLogger.getInstance().logVerbose(message);
    }

    /**
     * Logs debug message
     *
     * @param msg
     *            Debug message text.
     */
    public static void d(String msg)
    {
        // Every method fetches ServiceLogger.getInstance() on each call instead of caching it.
        ServiceLogger.getInstance().debug(msg);
    }

    /**
     * Logs error message with specified text.
     *
     * @param msg
     *            Error message text.
     */
    public static void error(String msg)
    {
        // Calling error(null) is ambiguous between the String and Throwable overloads, so the
        // argument needs a cast.
        ServiceLogger.getInstance().error(msg);
    }

    /**
     * Logs current executing function name
     */
    public static void function()
    {
        ServiceLogger.getInstance().logCurrentFunction();
    }

    /**
     * Logs exception stack trace with specified text.
     *
     * @param throwableString
     *            Text to be added to exception stack trace.
     */
    public static void printStackTrace(String throwableString)
    {
        ServiceLogger.getInstance().logStackTrace(throwableString);
    }

    /**
     * Logs message text.
     *
     * @param msg
     *            Message text.
     */
    public static void vp(String msg)
    {
        // Every direct MRGSError construction passes through here, so creating errors always
        // produces log output.
        ServiceLogger.getInstance().logMessage(msg);
    }

    /**
     * Logs warning message with specified text.
     *
     * @param msg
     *            Warning text.
     */
    public static void warning(String msg)
    {
        ServiceLogger.getInstance().warn(msg);
    }

    /**
     * Logs exception message and stack trace.
     *
     * @param e
     *            Exception to be logged.
     */
    public static void error(Throwable e)
    {
        ServiceLogger.getInstance().logThrowable(e);
    }

    /**
     * Logs current executing function name and specified flag value.
     *
     * @param flag
     *            Flag to be logged.
     */
    public static void function(boolean flag)
    {
        ServiceLogger.getInstance().logCurrentFunctionWithFlag(flag);
    }

    /**
     * Logs error message with exception text and stack trace.
     *
     * @param error
     *            Error message.
     * @param e
     *            Exception to be logged.
     */
    public static void error(String error, Throwable e)
    {
        ServiceLogger.getInstance().logErrorWithThrowable(error, e);
    }
}
