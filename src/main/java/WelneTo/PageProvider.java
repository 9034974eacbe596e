package WelneTo;

import java.util.LinkedList;

/** The next pages of an operation's result: the engine runs the operation again with each token as its rows@next input. */
public class PageProvider implements PageWriter {
	private final LinkedList<String> pages = new LinkedList<String>();

	@Override
	public void addPage(String page) {
		pages.add(page);
	}

	/** The next token, null when there is none. */
	public String nextPage() {
		return pages.poll();
	}
}
