package WelneTo;

/** A column of a CREATE TABLE or ALTER TABLE: name, type (with size and scale), NOT NULL and primary key. */
class ColumnDefinition {
	public String name;
	public String typeName;
	public boolean hasType;
	public String size;
	public String scale;
	public boolean nullable = true;
	public boolean isPrimaryKey;
}
