package WelneTo;

/** A condition of a WHERE clause. */
public abstract class FilterExpr extends ColumnRef {
}
