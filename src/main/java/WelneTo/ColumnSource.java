/*
 * Reads values for one column: getValue returns the row's value under the wrapped column's id at
 * the given index, getText yields null, and getColumn returns a new ColumnInfo built from the
 * stored index and column.
 */
package WelneTo;

class ColumnSource implements ValueSource {

	private ColumnInfo column	= null; 
	private int index		= 0;

	public ColumnSource(ColumnInfo column, int index){
		this.column	= column;
		this.index	= index;
	}

	@Override
	public boolean isColumnBased() { return true; }

	@Override
	public Object getValue(ResultRow row, int index) throws Exception {
		return row.getValue(column.getId(), index);
	}

	@Override
	public String getText(ResultRow row) throws Exception {
		return null;
	}

	@Override
	public ColumnInfo getColumn() {
		return new ColumnInfo(index, column);
	}
}
