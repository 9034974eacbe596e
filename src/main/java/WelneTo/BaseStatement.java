package WelneTo;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Processes the result of an executed statement: prints it as the shell does. */
abstract class BaseStatement {
	PrintStream out;

	protected abstract void execute(DbCursor result) throws Exception;

	/** A header line of column names and one tab-separated line per row; OK for a result with no columns. */
	protected void processResult(DbCursor result) throws Exception {
		ResultRow rows = Statement.rows(result);
		List<String> columns = rows.getColumns();
		if (columns.isEmpty()) {
			out.println("OK");
			return;
		}
		out.println(String.join("\t", columns));
		for (ItemAdapter row : rows.getRows()) {
			List<String> values = new ArrayList<String>();
			for (String column : columns) {
				values.add(StringUtils.valueOf(row.getValue(column)));
			}
			out.println(String.join("\t", values));
		}
	}
}
