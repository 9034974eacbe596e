package WelneTo;

/** A piece of a LIKE pattern: a run of literal text or one wildcard, escaped or not. */
public class PatternToken {
	private final String text;
	private final boolean wildcard;
	private final boolean escaped;

	public PatternToken(String text, boolean wildcard, boolean escaped) {
		this.text = text;
		this.wildcard = wildcard;
		this.escaped = escaped;
	}

	public String getText() {
		return text;
	}

	public boolean isWildcard() {
		return wildcard;
	}

	public boolean isEscaped() {
		return escaped;
	}
}
