package WelneTo;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/** Writes the rows of an operation by column index: each flush pushes the current row to the operation's DataStore. */
public class ResultBuilder {
	private final BaseQueryConnection owner;
	private final Row row = new Row();
	private Settings query;
	private ConnectionManager connection;
	private ExecContext parameters;
	private DbCursor result;
	private TempTable table;

	public ResultBuilder(BaseQueryConnection owner) {
		this.owner = owner;
	}

	/** A builder of the rows of a table in memory (MemoryLoadingCommand). */
	public ResultBuilder(TempTable table, BaseQueryConnection owner) {
		this(owner);
		this.table = table;
	}

	/** The rows (each its values by column) under the columns, or under the table's columns when none are given. */
	public ResultRow create(ColumnInfo[] columns, java.util.List<? extends java.util.List<?>> rows) {
		ResultRow result = new ResultRow();
		java.util.List<String> names = new java.util.ArrayList<String>();
		// The constructors without a TempTable leave table null, so an empty columns array needs
		// the TempTable constructor.
		for (ColumnInfo column : columns.length > 0 ? columns : table.getColumns()) {
			names.add(column.getName());
		}
		for (java.util.List<?> row : rows) {
			ItemData item = new ItemData();
			for (int i = 0; i < names.size(); i++) {
				// Each row needs at least as many values as there are names; extra values are
				// ignored, and nulls stay null.
				item.put(names.get(i), row.get(i) == null ? null : row.get(i).toString());
			}
			result.add(item);
		}
		result.setColumns(names);
		return result;
	}

	/** A builder of the result of a query on a connection (execute), as the query's source answers it. */
	public ResultBuilder() {
		// The owner is null here, so getParam, addResolver and flush can't be used; only the query
		// methods apply.
		this(null);
	}

	public void setQuery(Settings query) {
		this.query = query;
	}

	public void setConnection(ConnectionManager connection) {
		this.connection = connection;
	}

	public void setParameters(ExecContext parameters) {
		this.parameters = parameters;
	}

	public void execute() throws Exception {
		result = new QueryBuilder().build(connection, query).execute(parameters);
	}

	public DbCursor getResult() {
		return result;
	}

	public Row getRow() {
		return row;
	}

	public String getParam(String name) throws ODataException {
		return owner.output.getParam(name);
	}

	/** Hands an object to the operations that run after this one, under its name. */
	public void addResolver(String name, Object resolver) throws ODataException {
		owner.output.setObject(name, resolver);
	}

	/** Pushes the row, each value under the name of its index (its position without a header), and clears it. */
	public void flush() throws ODataException {
		for (int i = 0; i < row.values.size(); i++) {
			if (row.values.get(i) != null) {
				// A name is used only with the header enabled and a name for that index. For
				// example, names {0: Id} and values [5, null, x] give Id=5 and 2=x. A null writes
				// no property.
				owner.output.setProperty(row.header && row.names.containsKey(i) ? row.names.get(i) : String.valueOf(i), String.valueOf(row.values.get(i)));
			}
		}
		// Only the values are cleared; the names and the header setting are kept for the next row.
		row.values.clear();
		owner.output.flush();
	}

	/** The values of the row being written, by column index. */
	public static class Row {
		private final Vector<Object> values = new Vector<Object>();
		private final Map<Integer, String> names = new TreeMap<Integer, String>();
		private boolean header;

		public void setHeaderEnabled(boolean header) {
			this.header = header;
		}

		/** The names of the columns: the index of each name. */
		public void setColumnIndexes(Map<?, ?> indexes) {
			names.clear();
			for (Map.Entry<?, ?> e : indexes.entrySet()) {
				// Keys must be Strings and values Integers, or the cast throws. If two names share
				// an index, the later one wins.
				names.put((Integer) e.getValue(), (String) e.getKey());
			}
		}

		public Vector getValues() {
			return values;
		}
	}
}
