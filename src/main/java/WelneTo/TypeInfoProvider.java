package WelneTo;

/** Gives the types of a source's values: the type and metadata of a request, and a value a type adds to a cursor's row. */
public interface TypeInfoProvider {
	Object getExtraValue(TypeRequest request, DbCursor cursor) throws Exception;

	TypeInfo getTypeInfo(TypeRequest request) throws Exception;

	TypeMetadata getMetadata(TypeRequest request) throws Exception;

	boolean isSupported() throws Exception;
}

/** A request for the type of a value. */
class TypeRequest {
}

/** What a provider tells of a type beyond its TypeInfo. */
class TypeMetadata {
}
