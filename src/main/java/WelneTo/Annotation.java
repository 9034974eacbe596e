package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** A vocabulary annotation: its term, its plain value and the records it holds. */
public class Annotation {
	public String term;
	public String value;
	public List<AnnotationRecord> records = new ArrayList<AnnotationRecord>();
}
