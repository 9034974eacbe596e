package WelneTo;

/** A segment of a transaction-set schema tree. */
class RecordNode extends SegmentNode {
	private final String tag;

	RecordNode(String tag, String name, int minOccurs, int maxOccurs) {
		this.tag = tag;
		setName(name);
		setOccurs(minOccurs, maxOccurs);
	}

	@Override
	public String getTagName() {
		return tag;
	}
}
