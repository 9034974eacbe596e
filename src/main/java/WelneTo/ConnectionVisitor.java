package WelneTo;

/** Visits the items that an invoked operation produces, one at a time. */
public interface ConnectionVisitor {
	default void setPage(ConnectionSettings item) throws ODataException {
	}
}
