package WelneTo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SQL query and its parsed statement. The SQL front end: SELECT * FROM [catalog.][schema.]table,
 * where a name may be quoted with [ ] or " ".
 */
public class Settings {
	private static final Pattern TOKEN = Pattern.compile("\\s*(\\[[^\\]]*\\]|\"[^\"]*\"|'(?:[^']|'')*'|[A-Za-z_#@$][\\w#@$:\\-]*|\\d+(?:\\.\\d+)?|<>|<=|>=|!=|\\S)");
	private final String sql;
	private final SqlStatement statement;

	private Settings(String sql, SqlStatement statement) {
		this.sql = sql;
		this.statement = statement;
	}

	public String getSql() {
		return sql;
	}

	public SqlStatement getStatement() {
		return statement;
	}

	public static Settings fromSql(String sql) throws ODataException {
		List<String> tokens = tokenize(sql);
		int i = 0;
		if (!expect(tokens, i++, "SELECT") || !expect(tokens, i++, "*") || !expect(tokens, i++, "FROM") || i >= tokens.size()) {
			throw QueryException.create(393218, "Unsupported statement: {0}. Only SELECT * FROM <table> is supported.", sql);
		}
		List<String> names = new ArrayList<String>();
		names.add(unquote(tokens.get(i++)));
		while (i + 1 < tokens.size() && tokens.get(i).equals(".")) {
			names.add(unquote(tokens.get(i + 1)));
			i += 2;
		}
		if (i < tokens.size() && !tokens.get(i).equals(";")) {
			throw QueryException.create(393218, "Unexpected [{0}] in the statement: {1}", tokens.get(i), sql);
		}
		int n = names.size();
		SortOption table = new SortOption(n > 2 ? names.get(n - 3) : null, n > 1 ? names.get(n - 2) : null, names.get(n - 1));
		return new Settings(sql, new SqlStatement(table));
	}

	static List<String> tokenize(String sql) throws ODataException {
		List<String> tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(sql);
		int end = 0;
		while (m.lookingAt()) {
			tokens.add(m.group(1));
			end = m.end();
			m.region(end, sql.length());
		}
		if (sql.substring(end).trim().length() > 0) {
			throw QueryException.create(393218, "Could not read the statement from: {0}", sql.substring(end));
		}
		return tokens;
	}

	private static boolean expect(List<String> tokens, int i, String word) {
		return i < tokens.size() && tokens.get(i).equalsIgnoreCase(word);
	}

	static String unquote(String name) {
		if (name.length() > 1 && (name.charAt(0) == '[' || name.charAt(0) == '"')) {
			return name.substring(1, name.length() - 1);
		}
		return name;
	}
}
