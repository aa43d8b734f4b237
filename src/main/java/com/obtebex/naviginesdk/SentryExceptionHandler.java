/*
 * Writes an uncaught exception's stack trace to its own file, then passes the exception to the
 * handler that was installed before, skipping any earlier instance of this class so the chain
 * stays one level deep.
 */
package com.obtebex.naviginesdk;

import java.io.File;
import java.io.PrintWriter;

/**
 * Uncaught exception handler: writes the stack trace to a new file in the crash directory,
 * then hands the exception on to the handler that was the default before.<br>
 */
public class SentryExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private String mCrashDir = null;
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;

    /**
     * Constructor of class.
     * @param crashDir - directory for crash files
     */
    public SentryExceptionHandler(String crashDir)
    {
        mCrashDir = crashDir;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Each initialize installs a new handler: hand on past the previous one, so a crash is written once
        if (mDefaultHandler instanceof SentryExceptionHandler)
            mDefaultHandler = ((SentryExceptionHandler)mDefaultHandler).mDefaultHandler;
    }

    public void uncaughtException(Thread thread, Throwable ex)
    {
        try
        {
            // createTempFile picks a fresh name such as crash_<random>.txt, so earlier crash files
            // are never overwritten; any failure here is swallowed, so the hand-on below still
            // runs.
            File file = File.createTempFile("crash_", ".txt", new File(mCrashDir));
            PrintWriter writer = new PrintWriter(file);
            ex.printStackTrace(writer);
            writer.close();
        }
        catch (Throwable e) {}

        // With no earlier default handler, the exception ends here once it has been written.
        if (mDefaultHandler != null)
            mDefaultHandler.uncaughtException(thread, ex);
    }
}
