package WelneTo;

import java.sql.Types;

/** The SQL type (java.sql.Types) of each Edm type, and the name of each SQL type in the system tables. */
public class EdmTypes {
	/** The SQL type of an Edm type; enumerations, complex types and types not known here are strings. */
	public static int typeCode(String edmType, boolean strict) {
		switch (edmType == null ? "" : edmType) {
		case "Edm.Int32": return Types.INTEGER;
		case "Edm.Int16": return Types.SMALLINT;
		case "Edm.Byte": case "Edm.SByte": return Types.TINYINT;
		case "Edm.Int64": return Types.BIGINT;
		case "Edm.Decimal": return Types.DECIMAL;
		case "Edm.Double": return Types.DOUBLE;
		case "Edm.Single": return Types.REAL;
		case "Edm.Boolean": return Types.BOOLEAN;
		case "Edm.DateTimeOffset": case "Edm.DateTime": return Types.TIMESTAMP;
		case "Edm.Date": return Types.DATE;
		case "Edm.TimeOfDay": case "Edm.Time": return Types.TIME;
		case "Edm.Binary": case "Edm.Stream": return Types.VARBINARY;
		default: return Types.VARCHAR;
		}
	}

	public static String toTypeName(int typeCode) {
		switch (typeCode) {
		case Types.INTEGER: return "int";
		case Types.SMALLINT: return "smallint";
		case Types.TINYINT: return "tinyint";
		case Types.BIGINT: return "long";
		case Types.DECIMAL: case Types.NUMERIC: return "decimal";
		case Types.DOUBLE: return "double";
		case Types.REAL: case Types.FLOAT: return "float";
		case Types.BOOLEAN: case Types.BIT: return "bool";
		case Types.TIMESTAMP: return "datetime";
		case Types.DATE: return "date";
		case Types.TIME: return "time";
		case Types.VARBINARY: case Types.BINARY: case Types.LONGVARBINARY: return "binary";
		default: return "string";
		}
	}
}
