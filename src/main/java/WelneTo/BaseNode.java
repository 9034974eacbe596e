package WelneTo;

import java.util.Hashtable;

/**
 * A component whose properties are read and written by name (get, set; evaluateFunction in the subclasses) and whose
 * state can be restored from saved text. A name no subclass knows is kept here as a plain value.
 */
public abstract class BaseNode {
	protected final Object owner;
	protected final Object settings;
	private final Hashtable<String, String> values = new Hashtable<String, String>();

	protected BaseNode(Object owner, Object settings) {
		this.owner = owner;
		this.settings = settings;
	}

	public String get(String name) throws EncryptionException {
		return evaluateFunction(new FunctionContext(name, null));
	}

	public void set(String name, String value) throws EncryptionException {
		evaluateFunction(new FunctionContext(name, value));
	}

	/** Restores the state saved as text (for a node: its document). */
	public void restore(String text) {
		ParseState state = new ParseState();
		state.append(text);
		restoreFromState(state);
	}

	public void reset() {
		values.clear();
	}

	protected String evaluateFunction(FunctionContext function) throws EncryptionException {
		if (function.isGet()) {
			String value = values.get(function.getName().toLowerCase());
			return value == null ? "" : value;
		}
		values.put(function.getName().toLowerCase(), function.getValue());
		return "";
	}

	protected abstract void restoreFromState(ParseState state);

	int compareIgnoreCase(String a, String b) {
		return String.CASE_INSENSITIVE_ORDER.compare(a, b);
	}
}
