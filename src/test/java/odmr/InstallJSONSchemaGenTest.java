/*
 * Checks that running the installer twice leaves schema ODMRSYS holding exactly the classes of the
 * jars it installs, each granted to dmuser. It first lists the classes in every jar that
 * InstallJSONSchemaGen.getJarFiles names. After each run it reads LOADED_JAVA in class-name order
 * and compares the two lists.
 */
package odmr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleDriver;

class InstallJSONSchemaGenTest {

	@Test
	void loadsBothJarsIntoOdmrsysTwice() throws Exception {
		TreeSet<String> classes = new TreeSet<String>();
		for (String jar : InstallJSONSchemaGen.getJarFiles())
			try (JarFile file = new JarFile(jar)) {
				// Removes the 6-character ".class" suffix and turns slashes into dots, so
				// odmr/JSONSchemaGenerator.class becomes odmr.JSONSchemaGenerator.
				file.stream().map(JarEntry::getName).filter(name -> name.endsWith(".class"))
						.forEach(name -> classes.add(name.substring(0, name.length() - 6).replace('/', '.')));
			}
		assertTrue(classes.contains("javax.json.Json") && classes.contains("odmr.JSONSchemaGenerator"));
		// The lists are compared whole, so the second run fails if reinstalling drops a class or
		// records one twice.
		for (int run = 0; run < 2; run++) {
			InstallJSONSchemaGen.main(new String[0]);
			List<String> loaded = new ArrayList<String>();
			try (Connection conn = new OracleDriver().connect("jdbc:default:connection", null)) {
				ResultSet rs = conn.createStatement().executeQuery(
						"SELECT CLASS_NAME FROM LOADED_JAVA WHERE SCHEMA_NAME = 'ODMRSYS' AND GRANTEE = 'dmuser' ORDER BY CLASS_NAME");
				while (rs.next())
					loaded.add(rs.getString(1));
			}
			assertEquals(new ArrayList<String>(classes), loaded);
		}
	}
}
