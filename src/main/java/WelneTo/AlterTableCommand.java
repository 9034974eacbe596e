package WelneTo;

/** ALTER TABLE table with one change: add, change the type of, rename or drop columns. */
class AlterTableCommand extends CreateTableCommand {
	Object change;

	AlterTableCommand(ProviderConfig config) {
		super(config);
	}

	AlterTableCommand(boolean ifExists, Object change) {
		super(null);
		this.change = change;
	}

	void setChange(Object change) {
		this.change = change;
	}
}

/** ADD COLUMN of each column. */
class AddColumnsSpec {
	final ColumnList<ColumnDefinition> columns;

	AddColumnsSpec(ColumnList<ColumnDefinition> columns, boolean ifNotExists, boolean first) {
		this.columns = columns;
	}
}

/** A new type (size, scale) for each column. */
class ChangeColumnSpec {
	final ColumnList<ColumnDefinition> columns;

	ChangeColumnSpec(ColumnList<ColumnDefinition> columns) {
		this.columns = columns;
	}
}

/** RENAME COLUMN from TO to. */
class RenameColumnSpec {
	final ColumnName from;
	final ColumnName to;

	RenameColumnSpec(ColumnName from, ColumnName to) {
		this.from = from;
		this.to = to;
	}
}

/** DROP COLUMN of each column. */
class DropColumnSpec {
	final ColumnList<ColumnDefinition> columns;

	DropColumnSpec(ColumnList<ColumnDefinition> columns, boolean ifExists) {
		this.columns = columns;
	}
}
