/*
 * Keeps the list of RequestException values through one shared instance.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** The errors of the request being served. */
public class ErrorRegistry {
	/**
	 * A single static instance holds one list, so every caller of getInstance reads and edits the
	 * same errors.
	 */
	private static final ErrorRegistry instance = new ErrorRegistry();
	private final List<RequestException> current = new ArrayList<RequestException>();

	public static ErrorRegistry getInstance() {
		return instance;
	}

	public List<RequestException> getCurrent() {
		return current;
	}
}
