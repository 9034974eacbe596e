package WelneTo;

import java.util.Vector;

/** The nodes already made, by index. */
public class NodeCollection extends Vector<FactNode> {
	public Object itemAt(int index) {
		return get(index);
	}
}
