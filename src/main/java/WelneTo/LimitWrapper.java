package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** A subquery as a term of a condition (TableQueryNode): the values of the first column of its rows, once it has run. */
public class LimitWrapper extends ColumnRef {
	private final LimitOption query;
	private List<String> values;

	public LimitWrapper(LimitOption query) {
		this.query = query;
	}

	/** Runs the subquery on the connection and keeps its values. */
	public void load(ConnectionManager connection) throws Exception {
		ResultRow rows = Statement.rows(new QueryBuilder().build(connection, new Settings((SqlStatement) query)).execute(new ExecContext()));
		values = new ArrayList<String>();
		for (ItemAdapter row : rows.getRows()) {
			// Only the first column of each row is kept.
			values.add(row.getValue(rows.getColumns().get(0)));
		}
	}

	/** Whether the subquery gave the value (compared as QueryEvaluator compares); never for NULL. */
	public boolean contains(String value) {
		// load must run first: values is null until then.
		return value != null && values.stream().anyMatch(v -> v != null && QueryEvaluator.compare(value, v) == 0);
	}
}
