package WelneTo;

/** Told of each line a log records, with its level (0 for a plain message). */
public interface LogListener {
	void onLog(int level, String text);
}
