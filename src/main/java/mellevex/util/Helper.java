/*
 * Logging to standard error with ERROR, INFO and DEBUG prefixes, plus a one-line form of
 * throwables and a process-wide counter.
 */
package mellevex.util;

import java.util.concurrent.atomic.AtomicInteger;

public class Helper
{
    private static final AtomicInteger s_counter = new AtomicInteger();

    public static void ERRORLOG(String where, String message)
    {
        System.err.println("ERROR " + where + ": " + message);
    }

    public static void INFOLOG(String message)
    {
        System.err.println("INFO " + message);
    }

    public static void DEBUG(String message)
    {
        System.err.println("DEBUG " + message);
    }

    public static void defaultCatch(Throwable thr)
    {
        ERRORLOG("defaultCatch", throwable2String(thr));
    }

    public static String throwable2String(Throwable thr)
    {
        // A null throwable prints as 'null'; newlines become spaces so each entry stays on one
        // line.
        return String.valueOf(thr).replace('\n', ' ');
    }

    public static int getCounter()
    {
        // Thread-safe; the first call returns 1.
        return s_counter.incrementAndGet();
    }
}
