package WelneTo;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The URL of the rows of an INSERT into a table that has a URL template: its {column}s filled from the row's values. */
public class InsertStatementBuilder extends SqlStatementBuilder {
	/**
	 * A placeholder is word characters in braces: "items({id})" names the column id.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");

	public InsertStatementBuilder(Builder builder) {
		super(builder);
	}

	/** The columns that the table's template names. */
	@Override
	protected String[] columnNames() {
		ArrayList<String> names = new ArrayList<String>();
		// A table without a template has no columns, so no clauses are built.
		Matcher m = PLACEHOLDER.matcher(StringUtils.nullToEmpty(connector.getUrlTemplate(tableName)));
		while (m.find()) {
			names.add(m.group(1));
		}
		return names.toArray(new String[0]);
	}

	/** Each template column's value: the given row's, else the WHERE's column = value, else (INSERT) the first VALUES row's. */
	@Override
	protected ArrayList<FilterClause> collectClauses(Settings settings, TokenSource tokenSource, QueryFilter row) throws ODataException {
		ArrayList<FilterClause> clauses = new ArrayList<FilterClause>();
		SqlStatement statement = settings.getStatement();
		for (String name : columnNames()) {
			// The row's value is used only when the token source has a column of that name.
			String value = tokenSource != null && tokenSource.indexOfName(name) >= 0 ? row.get(name) : null;
			if (value == null && statement.getWhere() != null) {
				value = ConfigParser.findColumnValue(statement.getWhere(), name);
			}
			// Only for an INSERT, and only the first VALUES row, with its column names matched in
			// any case.
			if (value == null && statementType == StatementType.INSERT && !statement.getValues().isEmpty()) {
				value = statement.getValues().get(0).entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
						.map(Map.Entry::getValue).findFirst().orElse(null);
			}
			// A template column without a value fails the statement instead of building a URL with
			// an unfilled placeholder.
			if (value == null) {
				throw QueryException.create(393218, "The column {0} needs a value to build the URL of the table [{1}].", name, table.getName());
			}
			clauses.add(new FilterClause(name, value));
		}
		return clauses;
	}
}
