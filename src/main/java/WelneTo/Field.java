/*
 * Holds one segment element as a list of repetitions, each a Component; current picks the
 * repetition that the getters and setters act on, and writeTo outputs them all.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** An element of a segment: a simple value or components, possibly repeated. */
public class Field {
	/**
	 * Never empty: the constructor adds the first repetition.
	 */
	private final List<Component> repeats = new ArrayList<>();
	private int current;
	private ElementSchema schema;

	Field(ElementSchema schema) {
		this.schema = schema;
		repeats.add(new Component());
	}

	public ElementSchema getElementSchema() {
		return schema;
	}

	public String getName() {
		return schema == null ? "" : schema.getId();
	}

	public boolean isComposite() {
		return repeats.get(current).getCount() > 0;
	}

	public int getRepeatCount() {
		// One repetition reports 0, so 1 is never returned.
		return repeats.size() > 1 ? repeats.size() : 0;
	}

	public void selectRepeat(int index) {
		current = index;
	}

	public void startRepeat() {
		repeats.add(new Component());
		current = repeats.size() - 1;
	}

	public ComponentList getComponents() {
		return repeats.get(current);
	}

	public String getValue() {
		return repeats.get(current).getValue();
	}

	public void setValue(String value) {
		repeats.get(current).setValue(value);
	}

	boolean isEmpty() {
		return repeats.size() == 1 && !isComposite() && getValue().isEmpty();
	}

	void writeTo(Delimiters d, StringBuilder out) {
		// Repetitions are joined by the repetition char, e.g. a and b with ~ give a~b; composite
		// ones use the component delimiter, simple ones are escaped.
		for (int r = 0; r < repeats.size(); r++) {
			if (r > 0)
				out.append(d.getRepetitionChar());
			Component c = repeats.get(r);
			if (c.getCount() > 0)
				c.writeTo(d, d.getComponentDelimiter(), out);
			else
				out.append(d.escape(c.getValue()));
		}
	}
}
