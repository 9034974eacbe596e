package WelneTo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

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

	public List<String> getColumns() {
		return new ArrayList<String>(columns);
	}

	public List<ItemAdapter> getRows() {
		return rows;
	}

	/** Keeps the rows whose values equal the conditions' values, on the columns that the rows hold. */
	public void filter(Map<String, String> criteria) {
		rows.removeIf(row -> criteria.entrySet().stream().anyMatch(c -> row.count(c.getKey()) > 0 && !c.getValue().equalsIgnoreCase(row.getValue(c.getKey()))));
	}

	/** Keeps the first rows only. */
	public void limit(int maxRows) {
		while (maxRows >= 0 && rows.size() > maxRows) {
			rows.remove(rows.size() - 1);
		}
	}
}
