// Stand-in for the database server's CLOB: a temporary CLOB holding its text in memory.
package oracle.sql;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;

public class CLOB {

	private final StringBuilder text = new StringBuilder();

	public static CLOB createTemporary(Connection conn, boolean cache, int duration) {
		return new CLOB();
	}

	// Writes str at the 1-based position pos, over what is there, growing the text as needed.
	public int setString(long pos, String str) {
		int start = (int) pos - 1;
		while (text.length() < start)
			text.append(' ');
		text.replace(start, Math.min(text.length(), start + str.length()), str);
		return str.length();
	}

	public Reader getCharacterStream() {
		return new StringReader(text.toString());
	}

	public String stringValue() {
		return text.toString();
	}
}
