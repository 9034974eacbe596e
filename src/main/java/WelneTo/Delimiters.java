/*
 * Holds the six delimiter characters of an EDI document and escapes values against them. A format
 * fills all six at once through setAll, as EdifactFormat's constructor does, and may change single
 * ones through the setters. escape picks its style by subComponent: zero gives release-prefix
 * escaping, any other value gives HL7 escape sequences.
 */
package WelneTo;

/** The delimiters of an EDI document; a sub-component delimiter is set for HL7 only. */
public class Delimiters {
	private char element, component, segment, release, repetition, subComponent;

	void setAll(char element, char component, char segment, char release, char repetition, char subComponent) {
		this.element = element;
		this.component = component;
		this.segment = segment;
		this.release = release;
		this.repetition = repetition;
		this.subComponent = subComponent;
	}

	public char getElementDelimiter() {
		return element;
	}

	public void setElementDelimiter(char c) {
		element = c;
	}

	public char getComponentDelimiter() {
		return component;
	}

	public void setComponentDelimiter(char c) {
		component = c;
	}

	public char getSegmentDelimiter() {
		return segment;
	}

	public void setSegmentDelimiter(char c) {
		segment = c;
	}

	public char getReleaseChar() {
		return release;
	}

	public void setReleaseChar(char c) {
		release = c;
	}

	public char getRepetitionChar() {
		return repetition;
	}

	public void setRepetitionChar(char c) {
		repetition = c;
	}

	public char getSubComponentDelimiter() {
		return subComponent;
	}

	/** The value with its delimiter characters released (EDIFACT, X12) or escaped (HL7). */
	String escape(String value) {
		// Without a release character nothing can be escaped, so the value passes unchanged and
		// null becomes "".
		if (release == 0 || value == null)
			return value == null ? "" : value;
		StringBuilder out = new StringBuilder();
		for (char c : value.toCharArray()) {
			// HL7 mode only: with '|', '^', '~', '\\', '&' a '|' becomes "\F\" and a '^' becomes
			// "\S\".
			String hl7 = subComponent == 0 ? null : c == element ? "F" : c == component ? "S" : c == repetition ? "R"
					: c == release ? "E" : c == subComponent ? "T" : null;
			if (hl7 != null)
				out.append(release).append(hl7).append(release);
			else if (subComponent == 0 && c != 0 && (c == element || c == component || c == segment || c == release || c == repetition))
				out.append(release).append(c);
			else
				out.append(c);
		}
		return out.toString();
	}
}
