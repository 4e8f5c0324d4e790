// Stand-in for the database server's RAW value: its bytes.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class RAW {

	private final byte[] bytes;

	public RAW(byte[] bytes) {
		this.bytes = bytes;
	}

	public InputStream binaryStreamValue() {
		return new ByteArrayInputStream(bytes);
	}
}
