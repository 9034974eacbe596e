package WelneTo;

/** A call of one operation, by name or as an object, made from the operation named caller. */
public class OperationCall {
	final OperationChannel channel;
	final String caller;
	final String name;
	final Navigable operation;

	public OperationCall(OperationChannel channel, String caller, String name) {
		this(channel, caller, name, null);
	}

	public OperationCall(OperationChannel channel, String caller, Navigable operation) {
		this(channel, caller, operation.getClass().getSimpleName(), operation);
	}

	private OperationCall(OperationChannel channel, String caller, String name, Navigable operation) {
		this.channel = channel;
		this.caller = caller;
		this.name = name;
		this.operation = operation;
	}
}
