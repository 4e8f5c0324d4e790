// Host example: does the database server's part of calling the four functions from SQL.
// parse DG_TABLE JSON_TABLE COLUMN [numOfDocs] [numOfValues]
// parse2 DG_TABLE "SQL" COLUMN [numOfDocs] [numOfValues]
// pretty_json 'JSON text' count
// pretty_json2 "SQL" count
package host;

import odmr.JSONSchemaGenerator;
import oracle.sql.CLOB;

public class CallFunction {

	public static void main(String[] args) throws Exception {
		switch (args[0]) {
		case "parse":
			System.out.println(JSONSchemaGenerator.parse(args[1], args[2], args[3], number(args, 4), number(args, 5)));
			break;
		case "parse2":
			System.out.println(JSONSchemaGenerator.parse2(args[1], args[2], args[3], number(args, 4), number(args, 5)));
			break;
		case "pretty_json":
			System.out.println(JSONSchemaGenerator.pretty_json(clob(args[1]), number(args, 2)).stringValue());
			break;
		case "pretty_json2":
			System.out.println(JSONSchemaGenerator.pretty_json2(clob(args[1]), number(args, 2)).stringValue());
			break;
		default:
			throw new IllegalArgumentException("no function " + args[0]);
		}
	}

	// a missing number or "null" is SQL NULL
	private static Integer number(String[] args, int i) {
		return i < args.length && !args[i].equals("null") ? Integer.valueOf(args[i]) : null;
	}

	private static CLOB clob(String text) {
		CLOB clob = CLOB.createTemporary(null, false, 12);
		clob.setString(1, text);
		return clob;
	}
}
