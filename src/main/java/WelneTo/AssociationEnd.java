package WelneTo;

/** An end of an OData v2/v3 association set. */
public class AssociationEnd {
	public String role;
	public String endKey;
	public String columnName;
}
