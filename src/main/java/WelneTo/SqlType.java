package WelneTo;

/** The SQL type (java.sql.Types) of a term of a select list, and the format its values are written with. */
public class SqlType {
	private final int typeCode;
	private final String format;

	public SqlType(int typeCode, String format) {
		this.typeCode = typeCode;
		this.format = format;
	}

	/** Text, written as it is. */
	public static SqlType getDefault() {
		return new SqlType(java.sql.Types.VARCHAR, null);
	}

	public int getTypeCode() {
		return typeCode;
	}

	/** The format of the values, null for none. */
	public Object getValue() {
		return format;
	}
}
