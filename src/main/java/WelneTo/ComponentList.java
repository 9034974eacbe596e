package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** The components of an element (or the sub-components of a component). */
public class ComponentList {
	private final List<Component> items = new ArrayList<>();

	public int getCount() {
		return items.size();
	}

	public Component getComponent(int index) {
		return items.get(index);
	}

	/** The component at an index, made (with those before it) when missing. */
	Component at(int index) {
		while (items.size() <= index)
			items.add(new Component());
		return items.get(index);
	}

	void writeTo(Delimiters d, char separator, StringBuilder out) {
		for (int i = 0; i < getCount(); i++) {
			if (i > 0)
				out.append(separator);
			Component c = getComponent(i);
			if (c.hasSubComponents())
				c.writeTo(d, d.getSubComponentDelimiter() != 0 ? d.getSubComponentDelimiter() : d.getComponentDelimiter(), out);
			else
				out.append(d.escape(c.getValue()));
		}
	}
}
