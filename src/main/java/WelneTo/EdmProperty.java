package WelneTo;

import java.util.Hashtable;

/** A property of an entity: its name, type and value, and the properties it holds when complex. */
public class EdmProperty {
	public String name;
	public String type;
	public String value;
	public boolean isCollection;
	public boolean isComposite;
	public Hashtable<String, EdmProperty> children;
}
