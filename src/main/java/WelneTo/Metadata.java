package WelneTo;

/** The model of an OData service, read from its $metadata document (filled with the ListTables work). */
public class Metadata {
}
