package WelneTo;

/** The SQLite renderer, the default dialect of the replication cache. */
class SqliteDatabase extends DatabaseConnection {
	SqliteDatabase(ProviderConfig config) {
		super(config);
	}

	@Override
	public DatabaseConnection duplicate() {
		return new SqliteDatabase(getConfig());
	}
}
