package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** Rows held in memory as a cursor: the duplicate rows that TableSchemaSynchronizer writes again. */
class RowBuffer implements DbCursor {
	private final ColumnInfo[] columns;
	private final List<Object[]> rows = new ArrayList<Object[]>();
	private int index = -1;

	RowBuffer(ColumnInfo[] columns, Object columnTypes) {
		this.columns = columns;
	}

	void add(Object[] row) {
		rows.add(row);
	}

	@Override
	public boolean next() {
		return ++index < rows.size();
	}

	@Override
	public ColumnInfo[] getColumns() {
		return columns;
	}

	@Override
	public Object getValue(int id) {
		return rows.get(index)[id];
	}
}
