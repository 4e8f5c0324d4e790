/*
 * Builds a flat "data guide" for JSON documents stored in an Oracle column or returned by a query,
 * and separately pretty-prints JSON into temporary CLOBs. The static parse and parse2 entry points
 * configure a fresh generator and open the server-side default connection. The private parse then
 * streams each document and turns every named value or container into a RowItem keyed by its path,
 * and add merges these into one ordered list. generateDataGuide then rebuilds the target table
 * from that list, so it must run after parse on the same instance. pretty_json and pretty_json2
 * share no state with the rest.
 */
package odmr;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;

import oracle.sql.RAW;

public class JSONSchemaGenerator {

	/**
	 * Source table name; when null, parse reads from _sqlExpression as a subquery instead.
	 */
	String _table = null;
	String _column = null;
	String _sqlExpression = null;
	/**
	 * Optional limit on rows read, applied through ROWNUM; null reads every row.
	 */
	Integer _numOfDocs = null;
	/**
	 * Optional per-document limit on counted scalar values; once reached, the rest of that
	 * document is skipped.
	 */
	Integer _numOfValues = null;
	/**
	 * Lookup from path to its row, so a path seen again in a later document merges into the
	 * existing row instead of adding one.
	 */
	Map<String, RowItem> _rowMap = new HashMap<String,RowItem>();
	/**
	 * Rows in the order they are written to the data guide table; the capacity only presizes the
	 * list.
	 */
	ArrayList<RowItem> _rowList = new ArrayList<RowItem>(1000);
	/**
	 * Row most recently added or merged; add uses it to place new paths next to related ones.
	 */
	RowItem _parentRow = null;
	/**
	 * Index in _rowList of the last inserted row, the anchor for the next insertion.
	 */
	int _lastPos = 0;


	/**
	 * Instances are created only by the static parse entry points, which fill the fields before
	 * use.
	 */
	private JSONSchemaGenerator() {
	}

	// parsing methods
	// this is the main parsing method behind the parse and parse2 APIs
	private int parse(java.sql.Connection conn) throws SQLException
	{
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		int totalCnt = 0;

		try {
			stmt = conn.createStatement();
			// Builds the SELECT from the configured table or expression, appending a ROWNUM bound
			// only when _numOfDocs is set.
			if (_table != null) { // parse using table.column
				if (_numOfDocs != null)
					rs = stmt.executeQuery("SELECT " + _column + " FROM " +_table +" WHERE ROWNUM <= " + _numOfDocs.intValue());
				else
					rs = stmt.executeQuery("SELECT " + _column + " FROM " +_table);
			}else{ // parse using SQL expression
				if (_numOfDocs != null)
					rs = stmt.executeQuery("SELECT " + _column + " FROM (" + _sqlExpression +") WHERE ROWNUM <= " + _numOfDocs.intValue());
				else
					rs = stmt.executeQuery("SELECT " + _column + " FROM (" + _sqlExpression + ")");
			}


			Stack<String> path = new Stack<String>();
			StringBuffer fullPath = new StringBuffer();

			// loop through the result set
			int nDoc = 0;// document count
			while (rs.next())
			{
				// Rows whose column is SQL NULL are skipped and not counted as documents.
				Object obj = rs.getObject(_column);
				InputStream in = null;
				if (obj == null)
					continue;

				// Each supported column type is turned into a byte stream for the JSON parser. A
				// Clob is read whole and encoded as UTF-8, and plain strings use the platform
				// default charset.
				if (obj instanceof Clob){
					Clob data_clob = (Clob)obj;
					in = new ByteArrayInputStream(data_clob.getSubString(1, (int) data_clob.length()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
				}else if (obj instanceof Blob){
					Blob data_blob = (Blob)obj;
					in = data_blob.getBinaryStream();
				}else if (obj instanceof oracle.sql.RAW){
					RAW data_raw = (RAW)obj;
					in = data_raw.binaryStreamValue();
				}else if (obj instanceof oracle.sql.BFILE){
					oracle.sql.BFILE data_bfile = (oracle.sql.BFILE)obj;
					in = data_bfile.getBinaryStream();
				}else {
					String data_str = (String)obj;
					in = new ByteArrayInputStream(data_str.getBytes());
				}

				nDoc++;
				// Per-document sequence number handed to each RowItem as its level; it restarts at
				// 1 for every document.
				int nrow = 1;
				String curName = "";
				String value = "";
				path.clear();
				boolean dirtyPath = false;
				boolean startDoc = true;

				// Create a JSON parser from doc
				javax.json.stream.JsonParser parser = javax.json.Json.createParser(in);
				int cnt = 0;
				while (parser.hasNext()) {
					// The limit is checked before each event, so at most _numOfValues named
					// scalars are recorded per document.
					if (_numOfValues != null && cnt >= _numOfValues.intValue()) {
						break;
					}
					javax.json.stream.JsonParser.Event event = parser.next();

					String completePath = "";
					//update fullPath
					if(dirtyPath){
						fullPath.setLength(0);
						fullPath.append("$.");
						for (String p : path) {
							// Empty names come from the root object and from objects inside
							// arrays. They add no step, so members of objects in an array share
							// the array's path.
							if (p.length() == 0)
								continue;
							if (fullPath.length() > 2)
								fullPath.append('.');
							// The root-array marker is written unquoted, so [{"x":1}] yields the
							// path $.[*]."x".
							fullPath.append(p.compareTo(JSON_ROOT_ARRAY_SYMBOL) == 0 ? p : "\"" + p + "\"");
						}
						dirtyPath = false;
					}
					// A bare "$." prefix has length 2, so the first name is appended without an
					// extra dot.
					if (fullPath.length() > 2) {
						completePath = fullPath.toString() + "." +"\""+curName+"\"";
					} else {
						completePath = fullPath.toString() + "\"" + curName+ "\"";
					}

					switch (event)
					{
					case START_OBJECT:
						// Only the first container of a document can be the root. A root array
						// pushes the marker, while a root object pushes the empty name.
						if (startDoc) {
							startDoc = false;
						}
						path.push(curName);
						dirtyPath = true;
						// Containers get a row only when they have a key name. The root and array
						// elements that are objects or arrays produce no row and are not counted.
						if(curName.length() > 0){
							this.add(new RowItem(nrow++, "OBJECT", completePath, curName, ""));
						}
						curName = "";
						break;
					case END_OBJECT:
						path.pop();
						dirtyPath = true;
						curName = "";
						break;
					case START_ARRAY:
						if (startDoc) {
							path.push(JSON_ROOT_ARRAY_SYMBOL);
							startDoc = false;
						} else {
							path.push(curName);
						}
						dirtyPath = true;
						if(curName.length() > 0){
							this.add(new RowItem(nrow++, "ARRAY", completePath, curName, ""));
						}
						curName = "";
						break;
					case END_ARRAY:
						path.pop();
						dirtyPath = true;
						curName = "";
						break;
					// The key is held until the next value or container event consumes it as that
					// node's name.
					case KEY_NAME:
						curName = parser.getString();
						break;
					case VALUE_FALSE:
						value = "FALSE";
						// Scalars without a key, such as array elements, are neither recorded nor
						// counted toward _numOfValues.
						if(curName.length() > 0){
							this.add(new RowItem(nrow++, "BOOLEAN", completePath, curName, value));
							cnt++;
						}
						break;
					case VALUE_TRUE:
						value = "TRUE";
						if(curName.length() > 0){
							this.add(new RowItem(nrow++, "BOOLEAN", completePath, curName, value));
							cnt++;
						}
						break;
					case VALUE_NULL:
						value = "NULL";
						if(curName.length() > 0){
							this.add(new RowItem(nrow++, "NULL", completePath, curName, value));
							cnt++;
						}
						break;
					case VALUE_STRING:
						if(curName.length() > 0){
							this.add(new RowItem(nrow++, "STRING", completePath, curName, parser.getString()));
							cnt++;
						}
						break;
					case VALUE_NUMBER:
						if(curName.length() > 0){
							// Numbers keep their literal text, so the recorded length is the
							// character count as written.
							this.add(new RowItem(nrow++, "NUMBER", completePath, curName, parser.getString()));
							cnt++;
						}
						break;
					default:break;
					}
				}

				parser.close();
				// Returns the sum of recorded scalar values over all documents, which is what the
				// static parse methods report.
				totalCnt += cnt ;
			} // end of while
		}finally {
			if (rs != null) try {rs.close();} catch (SQLException e) { }
			if (stmt != null) try {stmt.close();} catch (SQLException e) { }
		}
		return totalCnt;
	}

	// JSON document accessor methods
	public static String JSON_ROOT_ARRAY_SYMBOL = "[*]";

	/**
	 * Runs inside the database through the default connection and returns the whole document
	 * pretty-printed, cut to count characters. For example, 250 formatted characters and a count
	 * of 100 keep the first 100. On any failure, including a null count, the exception message is
	 * written into the CLOB instead. If the CLOB itself could not be created, null is returned.
	 */
	public static oracle.sql.CLOB pretty_json(oracle.sql.CLOB jsonDoc, Integer count) {
		java.sql.Connection conn = null;
		oracle.sql.CLOB clob = null;

		try {
			oracle.jdbc.pool.OracleDataSource ods = new oracle.jdbc.pool.OracleDataSource();
			ods.setURL("jdbc:default:connection");
			conn = ods.getConnection();

			clob =  oracle.sql.CLOB.createTemporary(conn, false, 12);

			Map<String, Boolean> config = new HashMap<String, Boolean>();
			config.put(javax.json.stream.JsonGenerator.PRETTY_PRINTING, true);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			JsonWriter jsonWriter = javax.json.Json.createWriterFactory(config).createWriter(outputStream);

			JsonReader reader = javax.json.Json.createReader(jsonDoc.getCharacterStream());
			jsonWriter.write(reader.read());

			jsonWriter.close();
			String formattedOut = outputStream.toString();
			// Guards substring against a count larger than the output.
			int size = Math.min(formattedOut.length(), count.intValue());
			clob.setString(1,formattedOut.substring(0, size));
		} catch(Exception e) {
			try { clob.setString(1,e.getLocalizedMessage()); } catch(Exception ee) {/*ignore exception*/}
		}

		return clob;
	}


	/**
	 * Pretty prints the JSON documents returned by a JSON query
	 * @param jsonSqlExpression
	 * @param count
	 * @return CLOB of JSON
	 */
	public static oracle.sql.CLOB pretty_json2(oracle.sql.CLOB jsonSqlExpression, Integer count) {
		// Each row's first column is read as text, re-serialised with pretty printing and appended
		// to one CLOB with no separator between documents.
		java.sql.Connection conn = null;
		Statement stmt = null;

		java.sql.ResultSet rs = null;
		oracle.sql.CLOB clob = null;

		try {
			Map<String, Boolean> config = new HashMap<String, Boolean>();
			config.put(javax.json.stream.JsonGenerator.PRETTY_PRINTING, true);

			int totSize = 0;
			StringBuilder totDocs = new StringBuilder();

			oracle.jdbc.pool.OracleDataSource ods = new oracle.jdbc.pool.OracleDataSource();
			ods.setURL("jdbc:default:connection");
			conn = ods.getConnection();

			stmt = conn.createStatement();
			clob =  oracle.sql.CLOB.createTemporary(conn, false, 12);
			
		    rs = stmt.executeQuery(jsonSqlExpression.stringValue());

			while(rs.next()) {
				// Check if the doc is an array. If so we wrap them inside an enclosing document
				// This manipulation allows to turn multiple JSON documents to a valid JSON
				// so that the parser can parse the documents
				Object text = rs.getObject(1);
				if (text == null)
					continue;
				BufferedReader reader = null;
				if (text instanceof Clob){
					Clob data_clob = (Clob)text;
					reader = new BufferedReader(data_clob.getCharacterStream());
				}else if (text instanceof Blob){
					Blob data_blob = (Blob)text;
					reader = new BufferedReader(new InputStreamReader(data_blob.getBinaryStream()));
				}else if (text instanceof oracle.sql.RAW){
					RAW data_raw = (RAW)text;
					reader = new BufferedReader(new InputStreamReader(data_raw.binaryStreamValue()));
				}else if (text instanceof oracle.sql.BFILE){
					oracle.sql.BFILE data_bfile = (oracle.sql.BFILE)text;
					reader = new BufferedReader(new InputStreamReader(data_bfile.getBinaryStream()));
				}else {
					String data_str = (String)text;
					reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data_str.getBytes())));
				}

				StringBuilder data = new StringBuilder();
				String line;
				// readLine drops line breaks, so the lines of a document are joined directly; JSON
				// whitespace between tokens makes this harmless.
				while ((line = reader.readLine()) != null) {
					data.append(line);
				}
				reader.close();

				String WRAPPER_BEGIN = "{";
				String ROOT = "\"R$T\":";
				String WRAPPER_END = "}";
				boolean removeWrappers = false;
				String jsonDoc = data.toString().trim();

				// readObject accepts only an object, so a top-level array is wrapped as the value
				// of a single key and unwrapped after formatting. Any other top-level value makes
				// the reader throw, and the CLOB then holds the error message.
				if(jsonDoc.startsWith("[")) {
					jsonDoc =  WRAPPER_BEGIN + ROOT + jsonDoc + WRAPPER_END;
					removeWrappers = true;
				}

				JsonReader jsonReader = Json.createReader(new ByteArrayInputStream(jsonDoc.getBytes()));
				JsonObject jsonObject = jsonReader.readObject();

				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				JsonWriter jsonWriter = Json.createWriterFactory(config).createWriter(outputStream);
				jsonWriter.writeObject(jsonObject);
				jsonWriter.close();
				String formattedOut = outputStream.toString();

				// remove top level root element if it was added as a wrapper
				if(removeWrappers) {
					// Drops everything up to and including the wrapper key, then everything from
					// the last closing brace on, leaving the formatted array.
					int idx = formattedOut.indexOf(ROOT);
					int len = ROOT.length();
					formattedOut = formattedOut.substring(idx + len);

					idx = formattedOut.lastIndexOf(WRAPPER_END);
					formattedOut = formattedOut.substring(0, idx);
				}
				totDocs.append(formattedOut);
				totSize += formattedOut.length();
				// Reading stops as soon as the collected text exceeds count. For example,
				// documents of 60 and 70 characters with a count of 100 stop after the second, and
				// the result keeps the first 100 characters.
				if(totSize > count) {
					break;
				}
				
			}

			int finalSize = Math.min(totSize, count.intValue());
			clob.setString(1,totDocs.substring(0, finalSize));
		} catch(Exception e) {
			try { clob.setString(1,e.getLocalizedMessage()); } catch(Exception ee) {/*ignore exception*/}
		}finally {
			if (rs != null) try {rs.close();} catch (SQLException e) { }
			if (stmt != null) try {stmt.close();} catch (SQLException e) { }
		}

		return clob;
	}

	// JSON dataguide accessor methods
	public static int parse(String dataGuideTable,String jsontable,
			String columnName, Integer numOfDocs, Integer numOfValues) throws java.sql.SQLException {

		// Configures a generator for a table.column source, collects rows, then rebuilds
		// dataGuideTable from them. Returns the number of recorded scalar values.
		java.sql.Connection conn = null;
		JSONSchemaGenerator generator = new JSONSchemaGenerator();
		generator._table = jsontable;
		generator._column = columnName;
		generator._sqlExpression = null;
		generator._numOfDocs = numOfDocs;
		generator._numOfValues = numOfValues;
		int totalNumOfValues = 0;

		try {
			oracle.jdbc.pool.OracleDataSource ods = new oracle.jdbc.pool.OracleDataSource();
			ods.setURL("jdbc:default:connection");
			conn = ods.getConnection();

			totalNumOfValues = generator.parse(conn);
			generator.generateDataGuide(conn, dataGuideTable);

		} catch (SQLException e) {
			totalNumOfValues = -1;
			throw e;
		}
		return totalNumOfValues;
	}

	/**
	 * Same as parse, but documents come from columnName of the given SQL expression, wrapped as a
	 * subquery.
	 */
	public static int parse2(String dataGuideTable,String jsonSqlExpression, String columnName, Integer numOfDocs, Integer numOfValues) throws java.sql.SQLException {

		java.sql.Connection conn = null;
		JSONSchemaGenerator generator = new JSONSchemaGenerator();
		generator._table = null;
		generator._column = columnName;
		generator._sqlExpression = jsonSqlExpression;
		generator._numOfDocs = numOfDocs;
		generator._numOfValues = numOfValues;
		int totalNumOfValues = 0;

		try {
			oracle.jdbc.pool.OracleDataSource ods = new oracle.jdbc.pool.OracleDataSource();
			ods.setURL("jdbc:default:connection");
			conn = ods.getConnection();

			totalNumOfValues = generator.parse(conn);
			generator.generateDataGuide(conn, dataGuideTable);

		} catch (SQLException e) {
			totalNumOfValues = -1;
			throw e;
		}
		return totalNumOfValues;
	}

	// inserts a new row in path order, or merges its type and size into the existing row for that path
	private void add(RowItem newRow)
	{

		// A path already seen only merges its type and length, so the list holds one row per
		// distinct path.
		RowItem row = _rowMap.get(newRow.getPath());
		if(row == null)
		{
			// Every call sets _parentRow, so this branch runs only for the generator's first row,
			// when the list is empty and the row lands at index 0.
			if(_parentRow == null)
			{
				boolean insert = false;
				for(int pos = 0; pos < _rowList.size(); pos++)
				{
					if(newRow.getPath().compareToIgnoreCase(_rowList.get(pos).getPath()) < 0)
					{
						_rowList.add( pos, newRow);
						_lastPos = pos;
						insert = true;
						break;
					}
				}
				if(insert == false)
				{
					_rowList.add(newRow);
					_lastPos = _rowList.size() - 1;
				}
			}
			else
			{
				// The containment test is a substring match on the previous row's path. When the
				// new path does not contain it, insertion moves forward past the following rows
				// that do contain it.
				if( newRow.getPath().indexOf(_parentRow.getPath()) < 0)
				{
					int pos = _lastPos + 1;
					for(; pos < _rowList.size(); pos++)
					{
						RowItem row2 = _rowList.get(pos);
						if( row2.getPath().indexOf(_parentRow.getPath()) < 0)
						{
							break;
						}
					}
					_lastPos = pos;
					_rowList.add(_lastPos, newRow);
				}
				else
				{
					// A path containing the previous row's path goes right after the last inserted
					// position. For example, with [$."a"] and previous $."a", the row $."a"."b"
					// goes to index 1.
					_lastPos += 1;
					_rowList.add(_lastPos, newRow);
				}
			}
			_rowMap.put(newRow.getPath(), newRow);
			_parentRow = newRow;
		}
		else
		{
			if(row.getType() != newRow.getType())
			{
				// Type merge precedence is ARRAY, then OBJECT, then NULL yielding to the scalar it
				// meets; any other mix becomes STRING. For example, NUMBER then BOOLEAN gives
				// STRING, while NULL then NUMBER gives NUMBER.
				if(row.getType().equals("ARRAY") || newRow.getType().equals("ARRAY"))
				{
					row.setType("ARRAY");
				}
				else if(row.getType().equals("OBJECT") || newRow.getType().equals("OBJECT"))
				{
					row.setType("OBJECT");
				}
				else if((row.getType().equals("NULL") && newRow.getType().equals("NUMBER")) ||
						(row.getType().equals("NUMBER") && newRow.getType().equals("NULL")))
				{
					row.setType("NUMBER");
				}
				else if((row.getType().equals("NULL") && newRow.getType().equals("STRING")) ||
						(row.getType().equals("STRING") && newRow.getType().equals("NULL")))
				{
					row.setType("STRING");
				}
				else if((row.getType().equals("NULL") && newRow.getType().equals("BOOLEAN")) ||
						(row.getType().equals("BOOLEAN") && newRow.getType().equals("NULL")))
				{
					row.setType("BOOLEAN");
				}
				else
				{
					row.setType("STRING");
				}
			}
			// Merging only widens the stored length; the new value's text is not kept.
			row.addValues(newRow.getValue());
			_parentRow = row;
		}

	}

	private void generateDataGuide(Connection conn,  String dataGuideTable) throws SQLException {

		String query = null;
		Statement stmt = null;

		try {

			try {
				// Dropping first makes every run start from an empty table; a failure, such as the
				// table not existing, is ignored.
				query = "DROP TABLE \"{0}\" PURGE";
				query = MessageFormat.format(query, dataGuideTable);
				stmt = conn.createStatement();
				stmt.execute(query);
			}
			catch (Exception e) { //if table does not exist, an exception will occur.
			}
			finally {
				if (stmt != null) try {stmt.close();} catch (SQLException e) { }
			}
			
			try {
				// The quoted name makes the table identifier case-sensitive. TLENGTH holds the
				// longest value length seen for the path, which is 0 for containers.
				query = "CREATE TABLE \"{0}\" (NAME VARCHAR2(4000), PATH VARCHAR2(4000), TYPE VARCHAR2(30), TLENGTH NUMBER)";
				query = MessageFormat.format(query, dataGuideTable);
				stmt = conn.createStatement();
				stmt.execute(query);
			}
			finally {
				if (stmt != null) try {stmt.close();} catch (SQLException e) { }
			}
			
			query = "INSERT INTO \"{0}\" (NAME, PATH, TYPE, TLENGTH) VALUES (?, ?, ?, ?)\n";
			query = MessageFormat.format(query, dataGuideTable);
			
			for(RowItem row:_rowList)
			{
				// A statement is prepared and closed per row; stmt tracks the current one so the
				// finally block can close it if an insert fails.
				PreparedStatement insertStmt = conn.prepareStatement(query);
				stmt = insertStmt;
				insertStmt.setString(1, row.getName());
				insertStmt.setString(2, row.getPath());
				insertStmt.setString(3, row.getType());
				insertStmt.setInt(4, row.getSize());
				insertStmt.execute();
				stmt.close();
			}
			conn.commit();
		}
		finally {
			// The rollback also runs after a successful commit, when nothing is left to undo. On
			// failure it discards the inserted rows, while the drop and create, being DDL, are
			// already committed by Oracle.
			conn.rollback();
			if (stmt != null) try {stmt.close();} catch (SQLException e) { }
		}
	}

	// JSON dataguide data structure
	public class RowItem {
		/**
		 * Sequence number within the document where the path was first seen.
		 */
		private int level;
		private String type;
		private String path;
		private String name;
		private String value;
		/**
		 * Longest value length seen for this path across all documents.
		 */
		private int size = 0;
		private List<String> values = new ArrayList<String>();

		public RowItem(int level, String type, String path, String name, String value){
			this.level = level;
			this.type = type;
			this.path = path;
			this.name = name;
			this.value = value;
			addValues(value);
		}

		public void addValues(String value)
		{
			// Records only the length. For example, values of length 3, 7 and 5 leave size at 7.
			int newSize = value.length();
			size = (size > newSize  ? size : newSize );
		}

		public int getLevel() {
			return level;
		}

		public String getType() {
			return type;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public void setSize(int size)
		{
			this.size = size;
		}

		public String getPath() {
			return path;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public int getSize() {
			return size;
		}

		public List<String> getValues() {
			return values;
		}
	}
}
