package WelneTo;

import java.util.Vector;

/** A complex type of the service (a structure without key). */
public class StructType {
	public String name;
	public String baseTypeName;
	public Vector<Property> properties = new Vector<Property>();
}
