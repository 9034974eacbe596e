package WelneTo;

import java.util.Vector;

/** An entity type, as the procedure listers see it: its properties, key properties marked direct. */
public class ComplexType {
	public String name;
	public boolean isAbstract;
	public Vector<Property> properties = new Vector<Property>();
	/** The qualified name of its base type, and that type once the model is linked. */
	public String baseTypeName;
	public ComplexType baseType;
}
