package WelneTo;

/** A fact node bound to a row and to the place of its parent's source. */
public class DefaultFactNode implements FactNode {
	int start;
	int end;
	ItemData row;

	public void init(int start, int end, ItemData row) {
		this.start = start;
		this.end = end;
		this.row = row;
	}
}
