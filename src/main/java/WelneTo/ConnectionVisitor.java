package WelneTo;

/** Visits the items that an invoked operation produces, one at a time. */
public interface ConnectionVisitor {
	void setPage(ConnectionSettings item) throws ODataException;
}
