/*
 * Checked exception for study lock errors, such as an unknown operation label.
 */
package mellevex.util;

public class LockException extends Exception
{
    public LockException(String message)
    {
        super(message);
    }
}
