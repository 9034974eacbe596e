package WelneTo;

/** The SQL type of a value (java.sql.Types) with its size, precision and scale. */
public class TypeInfo {
	/** Text of no set size: the type of a value that nothing describes. */
	public static final TypeInfo DEFAULT = new TypeInfo(java.sql.Types.VARCHAR, -1, 0, 0);
	public int typeCode;
	public int size;
	public int precision;
	public int scale;

	public TypeInfo(int typeCode, int size, int precision, int scale) {
		this.typeCode = typeCode;
		this.size = size;
		this.precision = precision;
		this.scale = scale;
	}

	/** A copy that its receiver may change. */
	public TypeInfo create() {
		return new TypeInfo(typeCode, size, precision, scale);
	}
}
