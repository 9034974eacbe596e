package WelneTo;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a LIKE pattern into literal runs and '%' wildcards; a backslash escapes the next character. The text is the
 * pattern without its escape characters.
 */
public class PatternTokenizer {
	private final List<PatternToken> tokens = new ArrayList<>();
	private final StringBuilder text = new StringBuilder();

	public PatternTokenizer(String pattern) {
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			boolean escaped = c == '\\' && i + 1 < pattern.length();
			if (escaped)
				c = pattern.charAt(++i);
			text.append(c);
			if (c == '%') {
				if (literal.length() > 0)
					tokens.add(new PatternToken(literal.toString(), false, false));
				literal.setLength(0);
				tokens.add(new PatternToken("%", true, escaped));
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0)
			tokens.add(new PatternToken(literal.toString(), false, false));
	}

	public PatternToken[] getTokens() {
		return tokens.toArray(new PatternToken[0]);
	}

	public String getText() {
		return text.toString();
	}
}
