package WelneTo;

import java.io.InputStream;
import java.sql.Types;
import java.util.Base64;

/** The values of a row as the connection keeps them: binary data as the connection's BinaryDataFormat says. */
class ValueHelper {
	/** The SQL type that values of the kind (1: binary) are kept as: VARCHAR for binary data kept as BASE64 text. */
	static int getTypeCode(ConnectionManager connection, int kind) {
		// Only binary data maps to VARBINARY, and only when the format is not BASE64; every other
		// case is VARCHAR.
		return kind == 1 && !"BASE64".equals(connection.context.getConfig().get(ProviderOption.BinaryDataFormat)) ? Types.VARBINARY : Types.VARCHAR;
	}

	/** The value as the type keeps it: a stream read to its bytes, as BASE64 text for VARCHAR. */
	static Object convert(Object value, int type) throws Exception {
		if (!(value instanceof InputStream)) {
			// Values that are not streams pass through unchanged, whatever the type.
			return value;
		}
		// The stream is read to its end and is not closed here.
		byte[] bytes = ((InputStream) value).readAllBytes();
		return type == Types.VARCHAR ? Base64.getEncoder().encodeToString(bytes) : bytes;
	}
}
