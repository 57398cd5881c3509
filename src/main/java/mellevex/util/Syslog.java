/*
 * Prints debug messages to standard error, prefixed with DEBUG and location.
 */
package mellevex.util;

public class Syslog
{
    public static void debugLog(String where, String message)
    {
        System.err.println("DEBUG " + where + ": " + message);
    }
}
