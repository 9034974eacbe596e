package WelneTo;

/** How a SQL dialect writes names, string literals and row limits. */
public class Dialect {
	private final String open;
	private final String close;
	private final boolean limitClause;

	public Dialect(String open, String close, boolean limitClause) {
		this.open = open;
		this.close = close;
		this.limitClause = limitClause;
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
