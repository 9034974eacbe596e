package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** A complex type of the service: its properties become the columns parent_child of a property of the type. */
public class ComplexTypeDef {
	public String namespace;
	public String name;
	public List<PropertyDef> children = new ArrayList<PropertyDef>();
	/** An open type: a property of it is listed as one column even when the type declares no properties. */
	public boolean emitEmpty;
}
