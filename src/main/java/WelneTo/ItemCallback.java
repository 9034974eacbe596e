package WelneTo;

/** Receives the items that an operation pushes. */
public interface ItemCallback {
	void onItem(OperationChannel channel, ItemData item) throws ODataException;
}
