package WelneTo;

/**
 * Writes characters into lines: a newline ends the line; before a character shouldWrap may end it (at a separator
 * past the width of the context's line); finish ends the last line.
 */
public class TextWriter {
	private final StringBuilder buffer = new StringBuilder();
	private int column;
	private int lineCount = 1;
	private LineContext context;

	public void setContext(LineContext context) {
		this.context = context;
	}

	public LineContext getContext() {
		return context;
	}

	public int getColumn() {
		return column;
	}

	public int getLineCount() {
		return lineCount;
	}

	public String getText() {
		return buffer.toString();
	}

	public void finish() throws EncryptionException {
		if (column > 0) {
			endLine(buffer, true);
		}
	}

	protected boolean shouldWrap(char character) {
		return context != null && column >= context.getLineWidth() && isSeparator(character);
	}

	protected boolean isSeparator(char character) {
		return character == ' ' || character == '\t';
	}

	protected void appendChar(StringBuilder buffer, char character) {
		buffer.append(character);
		column++;
	}

	protected void endLine(StringBuilder buffer, boolean reset) {
		buffer.append('\n');
		column = 0;
		lineCount++;
	}

	protected void write(char ch) {
		if (ch == '\n') {
			endLine(buffer, true);
			return;
		}
		if (shouldWrap(ch)) {
			endLine(buffer, false);
		}
		appendChar(buffer, ch);
	}
}
