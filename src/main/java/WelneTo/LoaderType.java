package WelneTo;

/** How the query pipeline addresses tables: by name alone, or qualified by a schema (company). */
public enum LoaderType {
	TABLE, SCHEMA
}
