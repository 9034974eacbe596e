package WelneTo;

/** Text gathered for a parse: a saved document, or the values a node hands out. */
public class ParseState {
	private final StringBuilder text = new StringBuilder();

	public void clear() {
		text.setLength(0);
	}

	public int length() {
		return text.length();
	}

	public String getContent() {
		return text.toString();
	}

	public void append(String s) {
		text.append(s);
	}
}
