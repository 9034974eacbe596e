package WelneTo;

import java.util.Vector;

/** The model of an OData service, read from its $metadata document. */
public class Metadata {
	/** The version of the EDMX document, e.g. 4.0. */
	public String version = "";
	public Vector<SchemaDef> schemas = new Vector<SchemaDef>();
}
