package WelneTo;

/** A loop of a transaction-set schema tree; its tag is that of its first segment. */
class LoopNode extends SegmentNode {
	LoopNode(String name, int minOccurs, int maxOccurs) {
		reset(2);
		setName(name);
		setOccurs(minOccurs, maxOccurs);
	}

	@Override
	public String getTagName() {
		return getChildCount() > 0 ? getChild(0).getTagName() : getName();
	}
}
