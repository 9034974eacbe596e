package WelneTo;

/** A token of a statement as the SQL front end (Settings) reads it; a name without its quotes, null at the end. */
public class Token {
	public final String value;

	public Token(String text) {
		value = text == null ? null : Settings.unquote(text);
	}

	public boolean is(String word) {
		return word.equalsIgnoreCase(value);
	}

	public boolean isKeyword(String word) {
		return is(word);
	}

	public boolean isEnd() {
		return value == null;
	}
}
