package WelneTo;

import java.util.Vector;

/** The vocabulary annotations of an element, in document order. */
public class Annotations extends Vector<Annotation> {
	public boolean containsKey(String term) {
		return get(term) != null;
	}

	/** The value of the annotation with the term, null if there is none. */
	public String get(String term) {
		for (Annotation annotation : this) {
			if (annotation.term.equalsIgnoreCase(term)) {
				return annotation.value;
			}
		}
		return null;
	}
}
