// Stand-in for the database server's BFILE: a file outside the database.
package oracle.sql;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BFILE {

	private final String path;

	public BFILE(String path) {
		this.path = path;
	}

	public InputStream getBinaryStream() throws SQLException {
		try {
			return new FileInputStream(path);
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}
}
