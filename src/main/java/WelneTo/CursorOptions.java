package WelneTo;

/** Options that a caller passes to a cursor's rows (DbCursor.setOptions); the cursors here take none. */
public class CursorOptions {
}
