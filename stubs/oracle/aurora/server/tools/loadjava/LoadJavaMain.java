// Stand-in for the database server's loadjava tool. It records each class of a jar as a row of the
// stand-in store's table LOADED_JAVA (schema, class name, class bytes, grantee).
package oracle.aurora.server.tools.loadjava;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class LoadJavaMain {

	public static void main(String[] args) throws SQLException, IOException {
		Map<String, String> options = options(args);
		String schema = options.get("-schema");
		try (Connection conn = connect(options)) {
			for (Map.Entry<String, byte[]> loaded : classes(options.get("file")).entrySet()) {
				if (options.containsKey("-force"))
					delete(conn, schema, loaded.getKey());
				// Without -force, a class already recorded breaks the primary key and this insert
				// throws, whereas the real loadjava skips a class whose digest is unchanged.
				try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO LOADED_JAVA VALUES (?, ?, ?, ?)")) {
					stmt.setString(1, schema);
					stmt.setString(2, loaded.getKey());
					stmt.setBytes(3, loaded.getValue());
					stmt.setString(4, options.get("-grant"));
					stmt.executeUpdate();
				}
				if (options.containsKey("-verbose"))
					System.out.println("loading  : " + loaded.getKey());
			}
		}
	}

	// -user, -schema and -grant take a value, other options none; what is left is the jar.
	static Map<String, String> options(String[] args) {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			// Any other dash option is a flag here, but the real loadjava also has options that
			// take a value, such as -encoding; that value would be taken as the jar.
			if (args[i].matches("-user|-schema|-grant"))
				options.put(args[i], args[++i]);
			else if (args[i].startsWith("-"))
				options.put(args[i], "");
			else
				options.put("file", args[i]);
		}
		return options;
	}

	// -user is user/password@host:port:SID
	static Connection connect(Map<String, String> options) throws SQLException {
		String user = options.get("-user");
		int slash = user.indexOf('/');
		int at = user.lastIndexOf('@');
		Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@" + user.substring(at + 1),
				user.substring(0, slash), user.substring(slash + 1, at));
		try (Statement stmt = conn.createStatement()) {
			stmt.execute("CREATE TABLE IF NOT EXISTS LOADED_JAVA (SCHEMA_NAME VARCHAR2(128), CLASS_NAME VARCHAR2(4000),"
					+ " BYTES BLOB, GRANTEE VARCHAR2(128), PRIMARY KEY (SCHEMA_NAME, CLASS_NAME))");
		}
		return conn;
	}

	static Map<String, byte[]> classes(String jar) throws IOException {
		Map<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
		try (JarFile file = new JarFile(jar)) {
			for (JarEntry entry : Collections.list(file.entries()))
				if (entry.getName().endsWith(".class"))
					classes.put(entry.getName().replaceAll("\\.class$", "").replace('/', '.'),
							file.getInputStream(entry).readAllBytes());
		}
		return classes;
	}

	static void delete(Connection conn, String schema, String className) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM LOADED_JAVA WHERE SCHEMA_NAME = ? AND CLASS_NAME = ?")) {
			stmt.setString(1, schema);
			stmt.setString(2, className);
			stmt.executeUpdate();
		}
	}
}
