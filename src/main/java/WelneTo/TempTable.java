package WelneTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A #TEMP table: columns and rows kept in memory for the connection that wrote them. An INSERT into it goes through
 * TempTableWriter; a SELECT of it is answered from memory (QueryEvaluator).
 */
class TempTable {
	private final List<String> names;
	final List<Vector<?>> rows = new ArrayList<Vector<?>>();

	private TempTable(List<String> names) {
		this.names = names;
	}

	/** The #TEMP table of the name on the connection, null if nothing was inserted into it yet. */
	static TempTable find(ConnectionManager connection, String name) {
		// Tables are kept in the connection context's objects under "#temp:" plus the lowercased
		// name, so lookups ignore case.
		return (TempTable) connection.context.getObjects().get("#temp:" + name.toLowerCase());
	}

	/** Runs an INSERT into the #TEMP table (made with the columns inserted when new), or a SELECT of it. */
	static ResultRow execute(ConnectionManager connection, SqlStatement statement) throws Exception {
		TempTable table = find(connection, statement.getTableName());
		ResultRow result = new ResultRow();
		if (statement.getStatementType() == StatementType.SELECT) {
			if (table == null) {
				// A SELECT never creates the table; only an INSERT does.
				throw QueryException.create(393218, "The #TEMP table [{0}] does not exist.", statement.getTableName());
			}
			// the table is queried in memory with the statement's filter and sort (MemoryLoadingCommand)
			MemoryLoadingCommand command = new MemoryLoadingCommand();
			command.table = table;
			command.request = new Settings(statement);
			command.loadIntoMemory = true;
			return Statement.rows(command.execute(new ExecContext()));
		}
		ColumnList<RowData> columns = new ColumnList<RowData>();
		List<String> names = new ArrayList<String>();
		// Column names are the keys of the first row of values, and the i-th key takes the i-th
		// literal of the first row. With no values, the loop runs over the still-empty names list
		// and adds nothing.
		for (String name : statement.getValues().isEmpty() ? names : statement.getValues().get(0).keySet()) {
			columns.add(new ParamValue(name, (TypedValue) statement.literals.get(0)[columns.size()]));
		}
		columns.forEach(column -> names.add(column.getName()));
		SelectStatement source = statement.source;
		// Only when the table is new does an INSERT ... SELECT set the columns: the INSERT's
		// column list, else the source's select list.
		if (source != null && table == null) {
			TempTable from = TableUtils.isTempTable(source.getTable()) ? find(connection, source.getTableName()) : null;
			names.addAll(statement.columns.isEmpty() ? source.getColumns() : statement.columns);
			// If names already holds entries, the array is empty and nothing is added. Otherwise
			// the source table's columns are used, read from another #TEMP table or from the
			// catalog.
			for (ColumnInfo column : !names.isEmpty() ? new ColumnInfo[0] : from != null ? from.getColumns()
					: connection.getColumns(source.getTable().getCatalog(), source.getTable().getSchema(), source.getTableName())) {
				names.add(column.getName());
			}
		}
		// An existing table keeps the columns it was first made with.
		if (table == null) {
			table = new TempTable(names);
			connection.context.getObjects().put("#temp:" + statement.getTableName().toLowerCase(), table);
		}
		TempTableWriter writer = new TempTableWriter(connection, table);
		int count;
		if (source == null) {
			// the columns of the table that the #TEMP table is named after give the types that the values convert to
			String base = statement.getTableName().substring(0, statement.getTableName().indexOf('#'));
			// If no base table of that name exists, null is passed instead of its columns.
			writer.prepareConverters(columns, connection.getTables(null, null, base).length > 0 ? connection.getColumns(null, null, base) : null);
			count = writer.bindAndInsertRows(columns, statement.literals, new ExecContext());
		} else {
			count = writer.insertFromQuery(source, new ExecContext());
		}
		// The row count is returned as text under RowsAffected.
		result.count("RowsAffected", String.valueOf(count));
		return result;
	}

	boolean isEmpty() {
		return rows.isEmpty();
	}

	int getColumnCount() {
		return names.size();
	}

	int indexOf(String name) {
		for (int i = 0; i < names.size(); i++) {
			// Names match ignoring case; the first match wins, and -1 means no match.
			if (names.get(i).equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	void addRow(Vector<?> row) {
		rows.add(row);
	}

	ColumnInfo[] getColumns() {
		ColumnInfo[] columns = new ColumnInfo[names.size()];
		for (int i = 0; i < columns.length; i++) {
			ItemData column = new ItemData();
			column.put("ColumnName", names.get(i));
			columns[i] = new ColumnInfo(new ItemAdapter(column), i);
		}
		return columns;
	}
}
