// Stand-in for the database server's data source: its connections come from the stand-in driver.
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleDriver;

public class OracleDataSource {

	private String url;

	public void setURL(String url) {
		this.url = url;
	}

	public Connection getConnection() throws SQLException {
		return new OracleDriver().connect(url, null);
	}
}
