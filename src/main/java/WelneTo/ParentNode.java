package WelneTo;

/** The node a factory makes nodes under: where its source lies, and whether it has extensions. */
public class ParentNode implements SourceLocation {
	private final int start;
	private final int end;
	private final boolean extensions;

	public ParentNode(int start, int end, boolean extensions) {
		this.start = start;
		this.end = end;
		this.extensions = extensions;
	}

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public int getEnd() {
		return end;
	}

	public boolean hasExtensions() {
		return extensions;
	}
}
