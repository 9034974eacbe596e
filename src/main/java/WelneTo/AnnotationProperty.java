package WelneTo;

/** A PropertyValue of an annotation record. */
public class AnnotationProperty {
	public String name;
	public String value;
}
