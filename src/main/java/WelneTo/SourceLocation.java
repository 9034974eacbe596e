package WelneTo;

/** Where a node's source starts and ends. */
public interface SourceLocation {
	int getStart();

	/**
	 * Paired with getStart, the two bound the node's source.
	 */
	int getEnd();
}
