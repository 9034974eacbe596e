package WelneTo;

/** How a SQL dialect writes names, string literals and row limits. */
public class Dialect {
	/** Names in double quotes, LIMIT n OFFSET m: SQLite's way. */
	public static final Dialect DEFAULT = new Dialect("\"", "\"", true);
	private final String open;
	private final String close;
	private final boolean limitClause;

	public Dialect(String open, String close, boolean limitClause) {
		this.open = open;
		this.close = close;
		this.limitClause = limitClause;
	}

	public Dialect copy() {
		return new Dialect(open, close, limitClause);
	}

	public String quoteIdentifier(String name) {
		return open + name.replace(close, close + close) + close;
	}

	public String getStringLiteralFormat() {
		return "'%s'";
	}

	/** Whether a SELECT may end in LIMIT n OFFSET m (else the caller pages it, as Oracle's ROWNUM does). */
	public boolean hasLimitClause() {
		return limitClause;
	}
}
