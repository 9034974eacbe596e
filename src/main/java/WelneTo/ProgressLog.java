package WelneTo;

/** Where the crypto streams report their steps: a level, an on/off switch and the sink. */
public interface ProgressLog {
	int getLevel();

	boolean isEnabled();

	/**
	 * The sink: one message at the given level, under a category.
	 */
	void log(int level, String message, String category);
}
