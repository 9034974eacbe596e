package WelneTo;

/** A list of a statement's columns or values. */
public class ColumnList<T> extends ParamList<T> {
}
