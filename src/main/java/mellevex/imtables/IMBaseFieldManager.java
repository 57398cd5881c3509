/*
 * Turns a field code into its database column name by lowercasing, e.g. CSTA to csta.
 */
package mellevex.imtables;

public class IMBaseFieldManager
{
    public static String staticGetDbName(String code)
    {
        return code.toLowerCase();
    }
}
