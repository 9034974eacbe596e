package WelneTo;

/** A column's type as a statement describes it (ColumnsAndTypes); named only as the element type of that list. */
class ColumnType {
}
