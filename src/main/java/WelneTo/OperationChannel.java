package WelneTo;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * The operation engine under RssOperationContext: holds the items of one operation run, the objects
 * shared by all operations of a connection, and runs operations by name (DriverRegistry.handlerClasses)
 * or as objects, each with a channel of its own.
 */
public class OperationChannel {
	private static final String OP_PREFIX = "dynamics365navado";

	/** The names of the operations running on this channel, innermost last. */
	public final Stack<String> operationNames = new Stack<String>();
	public final Options options = new Options();
	private final Hashtable<String, Object> objects;
	private final ItemData inputItem;
	private final ItemData outputItem;
	private final ItemData feedItem = new ItemData();
	private final ItemCallback callback;

	public static class Options {
		/** Pushed items are copied before the feed item is cleared for the next row. */
		public boolean copyPushedItems = true;
	}

	public OperationChannel(Hashtable<String, Object> objects, ItemData inputItem, ItemData outputItem, ItemCallback callback) {
		this.objects = objects;
		this.inputItem = inputItem != null ? inputItem : new ItemData();
		this.outputItem = outputItem != null ? outputItem : new ItemData();
		this.callback = callback;
	}

	public ItemData getFeedItem() {
		return feedItem;
	}

	public ItemData getInputItem() {
		return inputItem;
	}

	public ItemData getOutputItem() {
		return outputItem;
	}

	public ItemCallback getCallback() {
		return callback;
	}

	public Object getObject(String name) {
		return objects.get(name);
	}

	public Object getProperty(String name) throws ODataException {
		return objects.get(name);
	}

	public void setObject(String name, Object value) {
		if (value == null) {
			objects.remove(name);
		} else {
			objects.put(name, value);
		}
	}

	public void invoke(String name, ItemData in, VisitorAdapter visitor, ItemData out1, ItemData out2) throws ODataException {
		run(name, resolve(name), in, out1, visitor);
	}

	public void invokeOperation(Navigable operation, ItemData in, VisitorAdapter visitor, ItemData out1, ItemData out2) throws ODataException {
		run(operation.getClass().getSimpleName(), operation, in, out1, visitor);
	}

	/** Runs the call and returns the items it pushed. */
	public Vector<ItemData> query(OperationCall call, ItemData in, ItemData out, ItemData marked) throws ODataException {
		Vector<ItemData> items = new Vector<ItemData>();
		Navigable operation = call.operation != null ? call.operation : resolve(call.name);
		run(call.name, operation, in, out, (channel, item) -> items.add(item));
		return items;
	}

	private void run(String name, Navigable operation, ItemData in, ItemData out, ItemCallback cb) throws ODataException {
		OperationChannel child = new OperationChannel(objects, in, out, cb != null ? cb : (channel, item) -> { });
		child.operationNames.addAll(operationNames);
		child.operationNames.push(name);
		try {
			operation.execute(new RssOperationContext(child));
		} catch (RequestException e) {
			throw e instanceof ODataException ? (ODataException) e : new ODataException("rsb:call", e.getMessage());
		}
	}

	/** The operation registered for a script's op name, e.g. dynamics365navadoListSchemas for LISTSCHEMAS. */
	public static Navigable resolve(String name) throws ODataException {
		String key = name.regionMatches(true, 0, OP_PREFIX, 0, OP_PREFIX.length()) ? name.substring(OP_PREFIX.length()) : name;
		Class<?> type = DriverRegistry.handlerClasses.get("RSSBUS.DYNAMICS365NAVADOOPS." + key.toUpperCase());
		if (type == null) {
			throw new ODataException("rsb:call", "The operation [" + name + "] is not available.");
		}
		try {
			return (Navigable) type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ODataException("rsb:call", "The operation [" + name + "] could not be created: " + e);
		}
	}
}
