package WelneTo;

/** The options of one execution of a statement; a plain run takes none. */
public class ExecContext implements Iterable<ParamEntry> {
	/** The values bound to the ? parameters of the statement, in order. */
	private final java.util.List<ParamEntry> parameters = new java.util.ArrayList<ParamEntry>();

	public int size() {
		return parameters.size();
	}

	public ParamEntry get(int index) {
		return parameters.get(index);
	}

	@Override
	public java.util.Iterator<ParamEntry> iterator() {
		return parameters.iterator();
	}
}
