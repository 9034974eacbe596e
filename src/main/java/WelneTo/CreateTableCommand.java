package WelneTo;

/** CREATE TABLE table (columns), rendered by DatabaseConnection. */
class CreateTableCommand extends QueryOption {
	ColumnList<ColumnDefinition> columns;

	CreateTableCommand(ProviderConfig config) {
		super(config);
	}

	void setTable(SortOption table) {
		this.table = table;
	}

	void setColumns(ColumnList<ColumnDefinition> columns) {
		this.columns = columns;
	}
}

/** DROP TABLE IF EXISTS table. */
class DropTableCommand extends CreateTableCommand {
	DropTableCommand(ProviderConfig config) {
		super(config);
	}
}
