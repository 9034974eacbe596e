package WelneTo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SQL query and its parsed statement. The SQL front end: SELECT * FROM [catalog.][schema.]table with
 * column = value conditions joined by AND, and EXEC procedure with name = value parameters, where a name
 * may be quoted with [ ] or " ".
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
		boolean procedure = expect(tokens, 0, "EXEC") || expect(tokens, 0, "EXECUTE");
		if (procedure) {
			i = 1;
		} else if (!expect(tokens, i++, "SELECT") || !expect(tokens, i++, "*") || !expect(tokens, i++, "FROM")) {
			i = tokens.size();
		}
		if (i >= tokens.size()) {
			throw QueryException.create(393218, "Unsupported statement: {0}. Only SELECT * FROM <table> [WHERE column = value [AND ...]] and EXEC <procedure> [name = value, ...] are supported.", sql);
		}
		List<String> names = new ArrayList<String>();
		names.add(unquote(tokens.get(i++)));
		while (i + 1 < tokens.size() && tokens.get(i).equals(".")) {
			names.add(unquote(tokens.get(i + 1)));
			i += 2;
		}
		LinkedHashMap<String, String> criteria = new LinkedHashMap<String, String>();
		String separator = procedure ? "," : "AND";
		boolean more = procedure ? i < tokens.size() && !tokens.get(i).equals(";") : expect(tokens, i, "WHERE");
		i += procedure ? 0 : more ? 1 : 0;
		while (more && i + 2 < tokens.size() && tokens.get(i + 1).equals("=")) {
			criteria.put(unquote(tokens.get(i).replaceFirst("^@", "")), literal(tokens.get(i + 2)));
			i += 3;
			more = expect(tokens, i, separator);
			i += more ? 1 : 0;
		}
		if (i < tokens.size() && !tokens.get(i).equals(";")) {
			throw QueryException.create(393218, "Unexpected [{0}] in the statement: {1}", tokens.get(i), sql);
		}
		int n = names.size();
		SortOption table = new SortOption(n > 2 ? names.get(n - 3) : null, n > 1 ? names.get(n - 2) : null, names.get(n - 1));
		return new Settings(sql, new SqlStatement(table, procedure, criteria));
	}

	/** The value of a literal: a quoted string without its quotes, a number or a word as written. */
	private static String literal(String token) {
		return token.startsWith("'") ? token.substring(1, token.length() - 1).replace("''", "'") : token;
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
