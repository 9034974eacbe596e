package WelneTo;

import java.util.LinkedHashMap;

/** A parsed SQL statement: the table it reads or the procedure it runs, and its column = value conditions. */
public class SqlStatement extends LimitOption {
	private final boolean procedure;
	private final LinkedHashMap<String, String> criteria;

	public SqlStatement(SortOption table) {
		this(table, false, new LinkedHashMap<String, String>(), null, -1, 0);
	}

	public SqlStatement(SortOption table, boolean procedure, LinkedHashMap<String, String> criteria, FilterExpr where, int limit, int offset) {
		super(table, where, limit, offset);
		this.procedure = procedure;
		this.criteria = criteria;
	}

	public boolean isProcedure() {
		return procedure;
	}

	/** The column = value conditions that the WHERE of a SELECT requires, or the parameters of an EXEC, by name. */
	public LinkedHashMap<String, String> getCriteria() {
		return criteria;
	}
}
