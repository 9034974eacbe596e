package WelneTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** A property of an entity or complex type, as its $metadata declares it. */
public class PropertyDef {
	public String name = "";
	/** The type, without Collection( ). */
	public String type = "";
	public boolean isKey;
	public boolean nullable = true;
	public boolean required;
	public boolean isCollection;
	/** The MaxLength, as written. */
	public String size;
	/** -1 when not given (or Variable). */
	public int scale = -1;
	public int precision = -1;
	/** The position among the properties of its type. */
	public int orderIndex;
	/** Extra other:* properties of the column the property becomes. */
	public Hashtable<String, String> props = new Hashtable<String, String>();
	/** The complex or enum type of the property, null for a primitive type. */
	public ComplexTypeDef complex;
	public List<TermAnnotation> annotations = new ArrayList<TermAnnotation>();
}
