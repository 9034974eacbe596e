package WelneTo;

import java.util.LinkedHashMap;

/** A parsed SQL statement: the table it reads or the procedure it runs, and its column = value conditions. */
public class SqlStatement {
	private final SortOption table;
	private final boolean procedure;
	private final LinkedHashMap<String, String> criteria;

	public SqlStatement(SortOption table) {
		this(table, false, new LinkedHashMap<String, String>());
	}

	public SqlStatement(SortOption table, boolean procedure, LinkedHashMap<String, String> criteria) {
		this.table = table;
		this.procedure = procedure;
		this.criteria = criteria;
	}

	public boolean isProcedure() {
		return procedure;
	}

	/** The WHERE conditions of a SELECT, or the parameters of an EXEC, by column name. */
	public LinkedHashMap<String, String> getCriteria() {
		return criteria;
	}

	public SortOption getTable() {
		return table;
	}

	public String getTableName() {
		return table.getName();
	}
}
