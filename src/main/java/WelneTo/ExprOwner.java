package WelneTo;

/** What an expression of a select list belongs to (a statement); the expressions of the SQL front end have none. */
public interface ExprOwner {
}
