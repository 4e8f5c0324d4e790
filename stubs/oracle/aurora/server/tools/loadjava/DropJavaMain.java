// Stand-in for the database server's dropjava tool: it deletes a jar's classes for the schema
// from the stand-in store's table LOADED_JAVA, where LoadJavaMain records them.
package oracle.aurora.server.tools.loadjava;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class DropJavaMain {

	public static void main(String[] args) throws SQLException, IOException {
		Map<String, String> options = LoadJavaMain.options(args);
		try (Connection conn = LoadJavaMain.connect(options)) {
			for (String className : LoadJavaMain.classes(options.get("file")).keySet())
				LoadJavaMain.delete(conn, options.get("-schema"), className);
		}
	}
}
