package WelneTo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A parsed SQL statement: the table it reads or changes or the procedure it runs, its column = value conditions, and
 * the values that an INSERT (a row each) or an UPDATE (one row) sets.
 */
public class SqlStatement extends LimitOption {
	private final boolean procedure;
	private final LinkedHashMap<String, String> criteria;
	private StatementType type;
	private List<LinkedHashMap<String, String>> values = new ArrayList<LinkedHashMap<String, String>>();
	/** The literals of each row of an INSERT ... VALUES, and the SELECT of an INSERT ... SELECT. */
	ColumnList<ColumnRef[]> literals = new ColumnList<ColumnRef[]>();
	SelectStatement source;
	/** The columns that an INSERT ... SELECT lists, none when it takes the SELECT's. */
	List<String> columns = new ArrayList<String>();

	public SqlStatement(SortOption table) {
		this(table, false, new LinkedHashMap<String, String>(), null, -1, 0);
	}

	public SqlStatement(SortOption table, boolean procedure, LinkedHashMap<String, String> criteria, FilterExpr where, int limit, int offset) {
		super(table, where, limit, offset);
		this.procedure = procedure;
		this.criteria = criteria;
		this.type = procedure ? StatementType.EXECUTE : StatementType.SELECT;
	}

	/** An INSERT, UPDATE or DELETE of the table. */
	public SqlStatement(SortOption table, StatementType type, List<LinkedHashMap<String, String>> values, FilterExpr where, LinkedHashMap<String, String> criteria) {
		this(table, false, criteria, where, -1, 0);
		this.type = type;
		this.values = values;
	}

	public StatementType getStatementType() {
		return type;
	}

	/** The column values of each row that an INSERT adds, or of the one SET of an UPDATE. */
	public List<LinkedHashMap<String, String>> getValues() {
		return values;
	}

	public boolean isProcedure() {
		return procedure;
	}

	/** The column = value conditions that the WHERE of a SELECT requires, or the parameters of an EXEC, by name. */
	public LinkedHashMap<String, String> getCriteria() {
		return criteria;
	}
}
