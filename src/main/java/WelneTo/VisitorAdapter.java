package WelneTo;

/** Hands the items pushed by an operation to a ConnectionVisitor. */
public class VisitorAdapter implements ItemCallback {
	private final ConnectionVisitor visitor;

	public VisitorAdapter(ConnectionVisitor visitor) {
		this.visitor = visitor;
	}

	@Override
	public void onItem(OperationChannel channel, ItemData item) throws ODataException {
		if (visitor != null) {
			visitor.setPage(new ItemAdapter(item));
		}
	}
}
