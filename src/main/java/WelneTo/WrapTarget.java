package WelneTo;

/** A text to be written in lines of at most a length, its first line narrower (what stands before it on that line). */
public class WrapTarget implements LineContext {
	private final int maxLineLength;
	private final int lineWidth;
	private String text;

	public WrapTarget(int maxLineLength, int lineWidth) {
		this.maxLineLength = maxLineLength;
		this.lineWidth = lineWidth;
	}

	public int getMaxLineLength() {
		return maxLineLength;
	}

	@Override
	public int getLineWidth() {
		return lineWidth;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
