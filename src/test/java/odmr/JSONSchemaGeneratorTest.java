/*
 * Tests the four JSONSchemaGenerator functions against the store reached through
 * jdbc:default:connection. Setup fills table DOCS with two JSON documents and a null row, and
 * table ROOTS with one root-level array. The parse tests read the data-guide table they name back
 * as a map from path to type and length. The pretty tests pass their input in temporary CLOBs and
 * compare the returned CLOB's text.
 */
package odmr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.jdbc.pool.OracleDataSource;
import oracle.sql.CLOB;

class JSONSchemaGeneratorTest {

	/**
	 * Opened once in store(); every helper and test uses it, so none can run before setup.
	 */
	static Connection conn;

	@BeforeAll
	static void store() throws SQLException {
		OracleDataSource ods = new OracleDataSource();
		ods.setURL("jdbc:default:connection");
		conn = ods.getConnection();
		// The trailing null becomes a third DOCS row holding SQL NULL.
		table("DOCS", "{\"a\":{\"b\":\"xy\"},\"n\":null,\"t\":[1],\"o\":\"s\"}",
				"{\"a\":{\"b\":123},\"n\":7,\"t\":{\"u\":true},\"o\":{\"p\":1}}", null);
		table("ROOTS", "[{\"a\":1},{\"a\":\"x\"}]");
	}

	/**
	 * Each document becomes its own row. The table name is concatenated into the SQL, so it must
	 * be a plain identifier.
	 */
	static void table(String name, String... docs) throws SQLException {
		conn.createStatement().execute("CREATE TABLE " + name + " (DOC CLOB)");
		for (String doc : docs) {
			PreparedStatement stmt = conn.prepareStatement("INSERT INTO " + name + " VALUES (?)");
			stmt.setString(1, doc);
			stmt.execute();
		}
	}

	// PATH -> TYPE TLENGTH
	static Map<String, String> dataGuide(String table) throws SQLException {
		Map<String, String> rows = new TreeMap<String, String>();
		// The name is quoted, so it must match the case in which parse created the table.
		ResultSet rs = conn.createStatement().executeQuery("SELECT PATH, TYPE, TLENGTH FROM \"" + table + "\"");
		while (rs.next())
			rows.put(rs.getString(1), rs.getString(2) + " " + rs.getInt(3));
		return rows;
	}

	static CLOB clob(String text) {
		CLOB clob = CLOB.createTemporary(conn, false, 12);
		clob.setString(1, text);
		return clob;
	}

	@Test
	void parseMergesTypesAndLengths() throws SQLException {
		// The seven expected paths merge both documents. For "b", "xy" and then 123 give STRING 3,
		// the longest value text. For "n", null and then 7 give NUMBER 4, counting the four
		// characters of null. For "o", "s" and then an object give OBJECT 1.
		assertEquals(7, JSONSchemaGenerator.parse("DG", "DOCS", "DOC", null, null));
		assertEquals(Map.of("$.\"a\"", "OBJECT 0", "$.\"a\".\"b\"", "STRING 3", "$.\"n\"", "NUMBER 4",
				"$.\"t\"", "ARRAY 0", "$.\"t\".\"u\"", "BOOLEAN 4", "$.\"o\"", "OBJECT 1", "$.\"o\".\"p\"", "NUMBER 1"),
				dataGuide("DG"));
	}

	@Test
	void parse2ReadsTheQueryUpToNumOfDocs() throws SQLException {
		// Only the first document is read, so "b" stays STRING 2, "n" stays NULL, and "o" stays
		// STRING. The array [1] adds no element path.
		assertEquals(3, JSONSchemaGenerator.parse2("DG2", "SELECT DOC FROM DOCS", "DOC", 1, null));
		assertEquals(Map.of("$.\"a\"", "OBJECT 0", "$.\"a\".\"b\"", "STRING 2", "$.\"n\"", "NULL 4",
				"$.\"t\"", "ARRAY 0", "$.\"o\"", "STRING 1"), dataGuide("DG2"));
	}

	@Test
	void limits() throws SQLException {
		assertEquals(3, JSONSchemaGenerator.parse("DG_LIMIT", "DOCS", "DOC", 1, null));
		assertEquals(2, JSONSchemaGenerator.parse("DG_LIMIT", "DOCS", "DOC", null, 1));
	}

	@Test
	void secondParseReplacesTableAndRootArrayPath() throws SQLException {
		JSONSchemaGenerator.parse("DG_TWICE", "DOCS", "DOC", null, null);
		// Parsing into the same table again leaves only ROOTS' paths. Elements of a root array are
		// reached through "$.[*]", and 1 merged with "x" gives STRING 1.
		assertEquals(2, JSONSchemaGenerator.parse("DG_TWICE", "ROOTS", "DOC", null, null));
		assertEquals(Map.of("$.[*].\"a\"", "STRING 1"), dataGuide("DG_TWICE"));
	}

	@Test
	void missingTableThrows() {
		assertThrows(SQLException.class, () -> JSONSchemaGenerator.parse("DG_MISSING", "NO_SUCH", "DOC", null, null));
	}

	@Test
	void prettyJson() {
		// Output begins with a newline and indents four spaces per level.
		assertEquals("\n{\n    \"a\": [\n        1\n    ]\n}",
				JSONSchemaGenerator.pretty_json(clob("{\"a\":[1]}"), 100).stringValue());
	}

	@Test
	void prettyJson2UnwrapsRootArrays() throws SQLException {
		table("PRETTY", "{\"a\":1}", null, "[2]");
		// The null row adds nothing; the second document follows the first after a single space.
		assertEquals("\n{\n    \"a\": 1\n} [\n        2\n    ]\n",
				JSONSchemaGenerator.pretty_json2(clob("SELECT DOC FROM PRETTY"), 1000).stringValue());
	}

	@Test
	void prettyCutsToCount() {
		// The count caps the characters returned: "\n{\n " is 4.
		assertEquals("\n{\n ", JSONSchemaGenerator.pretty_json(clob("{\"a\":1}"), 4).stringValue());
		// "\n{\n    \"a\"" is exactly 10 characters of the first DOCS document.
		assertEquals("\n{\n    \"a\"", JSONSchemaGenerator.pretty_json2(clob("SELECT DOC FROM DOCS"), 10).stringValue());
	}

	@Test
	void errorsComeBackInTheClob() {
		// Errors are returned as the CLOB's text, not thrown.
		assertTrue(JSONSchemaGenerator.pretty_json(clob("{\"a\":"), 100).stringValue().startsWith("Invalid token"));
		assertTrue(JSONSchemaGenerator.pretty_json2(clob("SELECT DOC FROM NO_SUCH"), 100).stringValue().contains("\"NO_SUCH\" not found"));
	}
}
