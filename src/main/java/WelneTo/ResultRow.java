package WelneTo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** The result of a statement: its rows, and the columns that the rows hold, in the order first seen. */
public class ResultRow {
	private final LinkedHashSet<String> columns = new LinkedHashSet<String>();
	private final List<ItemAdapter> rows = new ArrayList<ItemAdapter>();

	public void add(ItemData row) {
		ItemAdapter item = new ItemAdapter(row);
		for (String name : item.getNames()) {
			if (columns.stream().noneMatch(name::equalsIgnoreCase)) {
				columns.add(name);
			}
		}
		rows.add(item);
	}

	/** The value of the column at a position (ColumnInfo.getId) in the row at an index. */
	public Object getValue(int column, int row) {
		return rows.get(row).getValue(getColumns().get(column));
	}

	public List<String> getColumns() {
		return new ArrayList<String>(columns);
	}

	public List<ItemAdapter> getRows() {
		return rows;
	}

	/** Skips the first rows, then keeps at most limit rows (all when it is negative). */
	public void range(int offset, int limit) {
		rows.subList(0, Math.min(offset, rows.size())).clear();
		limit(limit);
	}

	/** Replaces the rows with one row holding their number. */
	public void count(String column, String count) {
		ItemData row = new ItemData();
		row.put(column, count);
		rows.clear();
		columns.clear();
		add(row);
	}

	/** Keeps only these columns, in this order. */
	public void setColumns(List<String> names) {
		columns.clear();
		columns.addAll(names);
	}

	public DbCursor toCursor() {
		return Statement.cursor(this);
	}

	/** Keeps the first rows only. */
	public void limit(int maxRows) {
		while (maxRows >= 0 && rows.size() > maxRows) {
			rows.remove(rows.size() - 1);
		}
	}
}
