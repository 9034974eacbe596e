package WelneTo;

/** A type of the cache database: its SQL type, whether size and precision may be left out, and its precisions. */
class DataTypeInfo {
	public int typeCode;
	/** 2 when columns of the type are not compared. */
	public int kind;
	public boolean sizeIgnorable;
	public boolean precisionIgnorable;
	public String defaultPrecision = "38";
	public String maxPrecision = "38";
}
