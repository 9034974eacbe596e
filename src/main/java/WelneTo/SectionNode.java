package WelneTo;

/** A section (such as the heading or the detail) of a transaction-set schema tree. */
class SectionNode extends SegmentNode {
	SectionNode(String name) {
		reset(3);
		setName(name);
	}

	@Override
	public String getTagName() {
		return getName();
	}
}
