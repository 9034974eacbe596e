package WelneTo;

/** The values of one row of an INSERT ... VALUES, in the order of its columns. */
class RowResult extends ColumnList<ColumnRef> {
}
