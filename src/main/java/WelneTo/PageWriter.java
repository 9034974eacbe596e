package WelneTo;

/** Takes the next-page tokens that an operation gives for its result. */
public interface PageWriter {
	void addPage(String page);
}
