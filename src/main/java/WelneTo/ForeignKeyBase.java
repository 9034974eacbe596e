package WelneTo;

/** A key constraint of a CREATE TABLE, built from the table's column definitions. */
abstract class ForeignKeyBase {
	/** The constraint, null when no column makes it. */
	public abstract String build(ParamList<ColumnDefinition> columns) throws Exception;
}
