package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** A Record of an annotation: its property values. */
public class AnnotationRecord {
	public List<AnnotationProperty> properties = new ArrayList<AnnotationProperty>();
}
