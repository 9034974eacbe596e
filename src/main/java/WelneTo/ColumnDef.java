package WelneTo;

import java.util.List;

/** An input column of a procedure: a parameter, or a property of an entity or complex parameter. */
public class ColumnDef {
	public String name;
	public String type;
	/** The OData parameter the column belongs to, and its type. */
	public String odataName;
	public String odataType;
	public String description;
	public boolean isFirstBound;
	public boolean isCollection;
	public boolean isEnumeration;
	/** The entity sets the parameter may come from. */
	public List<String> values;

	public ColumnDef(boolean isFirstBound, boolean isCollection, String type, String name, String odataName, String odataType, boolean isEnumeration) {
		this.isFirstBound = isFirstBound;
		this.isCollection = isCollection;
		this.type = type;
		this.name = name;
		this.odataName = odataName;
		this.odataType = odataType;
		this.isEnumeration = isEnumeration;
	}
}
