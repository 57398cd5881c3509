/*
 * Checked exception whose message carries a remote call's failure back to the caller.
 */
package com.erad.rmisubstitute;

public class RMIException extends Exception
{
    public RMIException(String message)
    {
        super(message);
    }
}
