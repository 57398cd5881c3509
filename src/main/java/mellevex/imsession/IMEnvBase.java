/*
 * A system property overrides the environment variable of the same name.
 */
package mellevex.imsession;

public class IMEnvBase
{
    public static String getEnv(String name)
    {
        return System.getProperty(name, System.getenv(name));
    }
}
