package WelneTo;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Writes a cursor's rows into a table of the cache, one write mode per subclass: 1 update or else insert (merge),
 * 2 replace (delete then insert), 3 insert only (a row whose key is there already is kept aside as a duplicate),
 * 4 delete the table's rows then insert, 5 update only; CopyTransfer inserts.
 */
abstract class RowTransfer {
	protected final CacheProvider cache;
	protected final Logger logger;
	protected final int batchSize;
	private final int mode;
	protected TableSchemaSynchronizer owner;
	private final HashMap<String, Object[]> duplicates = new HashMap<String, Object[]>();

	RowTransfer(CacheProvider cache, Logger logger, int batchSize, int mode) {
		this.cache = cache;
		this.logger = logger;
		this.batchSize = batchSize;
		this.mode = mode;
	}

	void setOwner(TableSchemaSynchronizer owner) {
		this.owner = owner;
	}

	/** The rows that insert-only found already there, by key: the whole source rows. */
	HashMap<String, Object[]> getDuplicates() {
		return duplicates;
	}

	/** indexes: for each column of the cursor, its column in columns (the cache's), -1 for none. */
	TransferResult transfer(DbCursor cursor, SortOption table, ColumnInfo[] columns, Integer[] indexes, TransferOptions options) throws Exception {
		List<Integer> mapped = new ArrayList<Integer>();
		List<Integer> keys = new ArrayList<Integer>();
		for (int i = 0; i < indexes.length; i++) {
			if (indexes[i] != -1) {
				mapped.add(i);
				if (columns[indexes[i]].isPrimaryKey()) {
					keys.add(i);
				}
			}
		}
		String name = table.quote('"', '"');
		String insert = "INSERT INTO " + name + " (" + names(columns, indexes, mapped, ", ") + ") VALUES (" + "?, ".repeat(mapped.size() - 1) + "?)";
		List<Integer> values = new ArrayList<Integer>(mapped);
		values.removeAll(keys);
		String where = " WHERE " + names(columns, indexes, keys, " = ? AND ") + " = ?";
		String update = "UPDATE " + name + " SET " + names(columns, indexes, values, " = ?, ") + " = ?" + where;
		String delete = "DELETE FROM " + name + where;
		if (mode == 4) {
			cache.execute("DELETE FROM " + name);
		}
		TransferResult result = new TransferResult();
		while (cursor.next()) {
			Object[] row = new Object[indexes.length];
			for (int i : mapped) {
				row[i] = cursor.getValueOf(i);
			}
			boolean keyed = !keys.isEmpty();
			if (mode == 2 && keyed) {
				run(delete, row, keys, null);
			}
			int n = (mode == 1 || mode == 5) && keyed && !values.isEmpty() ? run(update, row, values, keys) : 0;
			if (n == 0 && mode != 5) {
				try {
					n = run(insert, row, mapped, null);
				} catch (SQLException e) {
					if (mode != 3) {
						throw e;
					}
					StringBuilder key = new StringBuilder();
					(keyed ? keys : mapped).forEach(i -> key.append(row[i]).append('\u0001'));
					duplicates.put(key.toString(), row);
				}
			}
			result.rows += n;
		}
		return result;
	}

	private static String names(ColumnInfo[] columns, Integer[] indexes, List<Integer> which, String separator) {
		StringBuilder sb = new StringBuilder();
		which.forEach(i -> sb.append(sb.length() > 0 ? separator : "").append('"').append(columns[indexes[i]].getName()).append('"'));
		return sb.toString();
	}

	private int run(String sql, Object[] row, List<Integer> first, List<Integer> then) throws SQLException {
		try (PreparedStatement statement = cache.connection.prepareStatement(sql)) {
			int p = 1;
			for (int i : first) {
				statement.setObject(p++, row[i]);
			}
			for (int i : then == null ? new ArrayList<Integer>() : then) {
				statement.setObject(p++, row[i]);
			}
			return statement.executeUpdate();
		}
	}
}

class UpdateMergeTransfer extends RowTransfer {
	UpdateMergeTransfer(CacheProvider cache, Logger logger, int batchSize) {
		super(cache, logger, batchSize, 1);
	}
}

class ReplaceTransfer extends RowTransfer {
	ReplaceTransfer(CacheProvider cache, Logger logger, int batchSize) {
		super(cache, logger, batchSize, 2);
	}
}

class InsertOnlyTransfer extends RowTransfer {
	InsertOnlyTransfer(CacheProvider cache, Logger logger, int batchSize) {
		super(cache, logger, batchSize, 3);
	}
}

class DeleteInsertTransfer extends RowTransfer {
	DeleteInsertTransfer(CacheProvider cache, Logger logger, int batchSize) {
		super(cache, logger, batchSize, 4);
	}
}

class UpdateOnlyTransfer extends RowTransfer {
	UpdateOnlyTransfer(CacheProvider cache, Logger logger, int batchSize) {
		super(cache, logger, batchSize, 5);
	}
}

class CopyTransfer extends RowTransfer {
	CopyTransfer(CacheProvider cache, Logger logger, int batchSize) {
		super(cache, logger, batchSize, 0);
	}
}
