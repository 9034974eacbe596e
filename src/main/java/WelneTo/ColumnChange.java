package WelneTo;

/** How a source column differs from the cache's: flags 1 size, 2 type, 4 name. */
class ColumnChange {
	public final ColumnInfo cacheColumn;
	public final ColumnInfo schemaColumn;
	public final int changeFlags;

	ColumnChange(ColumnInfo source, ColumnInfo existing, int flags) {
		this.cacheColumn = source;
		this.schemaColumn = existing;
		this.changeFlags = flags;
	}

	boolean hasFlag(int flag) {
		return (changeFlags & flag) != 0;
	}
}
