package WelneTo;

/** Visits the parts of a parsed statement: its table and the terms of its conditions. */
public interface QueryVisitor {
	void visit(Object part) throws Exception;
}
