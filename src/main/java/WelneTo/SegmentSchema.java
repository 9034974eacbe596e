package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** The elements of a segment, and its paired elements (present together or not at all). */
public class SegmentSchema {
	private final String tag;
	private final ElementSchema[] elements;
	final List<int[]> pairs = new ArrayList<>();

	public SegmentSchema(String tag, ElementSchema... elements) {
		this.tag = tag;
		this.elements = elements;
	}

	public String getTag() {
		return tag;
	}

	public int getElementCount() {
		return elements.length;
	}

	public ElementSchema getElement(int index) {
		return index >= 0 && index < elements.length ? elements[index] : null;
	}

	/** Elements at two positions (0-based) that must be both present or both absent. */
	public SegmentSchema addPair(int first, int second) {
		pairs.add(new int[] { first, second });
		return this;
	}
}
