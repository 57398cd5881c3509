/*
 * Opens a new JDBC connection to the url set as DBURL; the caller must close it.
 */
package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase
{
    public static Connection getDB() throws SQLException
    {
        return DriverManager.getConnection(getEnv("DBURL"));
    }
}
