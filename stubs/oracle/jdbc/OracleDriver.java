// Stand-in for the database server's JDBC driver. It opens the H2 store named by the system
// property odmr.store (default jdbc:h2:./odmr;MODE=Oracle) for any jdbc:oracle:thin: URL and for
// the in-server jdbc:default:connection; it never contacts the host in the URL.
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

	public static final String STORE = "odmr.store";

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Connection conn = DriverManager.getConnection(System.getProperty(STORE, "jdbc:h2:./odmr;MODE=Oracle"), "sa", "");
		return (Connection) wrap(conn, Connection.class, url);
	}

	// What the server accepts and H2 does not: DROP TABLE ... PURGE; getMetaData().getURL() gives
	// the URL that was asked for.
	private static Object wrap(Object target, Class<?> type, String url) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String)
				args[0] = ((String) args[0]).replaceFirst("(?i)\\s+PURGE\\s*$", "");
			if (method.getName().equals("getURL"))
				return url;
			try {
				Object result = method.invoke(target, args);
				if (method.getName().equals("createStatement"))
					return wrap(result, Statement.class, url);
				if (result instanceof DatabaseMetaData)
					return wrap(result, DatabaseMetaData.class, url);
				return result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url.startsWith("jdbc:oracle:thin:") || url.equals("jdbc:default:connection");
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() {
		return Logger.getLogger("oracle.jdbc");
	}
}
