package WelneTo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache database that replication (TableSchemaSynchronizer) writes to, through JDBC: a connection URL such as
 * jdbc:sqlite:cache.db. It runs the DDL rendered for it, reads a table's columns and keys, and holds the connection that
 * RowTransfer writes rows through.
 */
class CacheProvider {
	final Connection connection;
	/** The type names of the database with their SQL types (a DbInfo). */
	public final Object metadata;
	private final String name;
	private final SchemaOptions options = new SchemaOptions();
	private final int features;

	CacheProvider(String url) throws SQLException {
		this(url, 1 | 2 | 4);
	}

	/** features: 1 the cache may create tables, 2 alter them, 4 drop them. */
	CacheProvider(String url, int features) throws SQLException {
		connection = DriverManager.getConnection(url);
		name = connection.getMetaData().getDatabaseProductName();
		this.features = features;
		DbInfo info = new DbInfo();
		try (ResultSet types = connection.getMetaData().getTypeInfo()) {
			while (types.next()) {
				info.getColumnTypes().put(types.getString("TYPE_NAME").toUpperCase(), types.getInt("DATA_TYPE"));
			}
		}
		metadata = info;
	}

	String getProviderId() {
		return name;
	}

	String getProviderName() {
		return name;
	}

	SchemaOptions getOptions() {
		return options;
	}

	boolean supports(int feature) {
		return (features & feature) != 0;
	}

	boolean isAutoCommit() throws SQLException {
		return connection.getAutoCommit();
	}

	boolean getAutoCommit() throws SQLException {
		return isAutoCommit();
	}

	void setAutoCommit(boolean autoCommit) throws SQLException {
		connection.setAutoCommit(autoCommit);
	}

	void commit() throws SQLException {
		connection.commit();
	}

	void rollback() throws SQLException {
		connection.rollback();
	}

	/** The columns of a table as the database lists them, with its primary key; none when there is no such table. */
	ColumnInfo[] getColumns(String schema, String catalog, String table, String column) throws SQLException {
		DatabaseMetaData md = connection.getMetaData();
		List<String> keys = new ArrayList<String>();
		try (ResultSet rs = md.getPrimaryKeys(catalog, schema, table)) {
			while (rs.next()) {
				keys.add(rs.getString("COLUMN_NAME"));
			}
		}
		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		try (ResultSet rs = md.getColumns(catalog, schema, table, column)) {
			while (rs.next()) {
				String name = rs.getString("COLUMN_NAME");
				int size = rs.getInt("COLUMN_SIZE");
				int scale = rs.getInt("DECIMAL_DIGITS");
				ColumnInfo c = new ColumnInfo(rs.getString("TABLE_CAT"), rs.getString("TYPE_NAME"), rs.getString("REMARKS"), name, name, rs.getInt("DATA_TYPE"), size);
				columns.add(ColumnInfo.withValues(c, c.getCatalog(), table, rs.getString("TABLE_SCHEM"), c.getTypeName(), c.getRemarks(), name, name, c.getType(), scale, size,
						size, scale, false, false, rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, false, false, keys.contains(name), false, false, false));
			}
		}
		return columns.toArray(new ColumnInfo[0]);
	}

	/** For each source column, the index of the cache column of its name (its alias), -1 if none. */
	Integer[] mapColumns(ColumnInfo[] source, ColumnInfo[] dest, TransferOptions options) {
		Integer[] map = new Integer[source.length];
		for (int i = 0; i < source.length; i++) {
			map[i] = SyncColumnsWrapper.indexOfColumn(dest, source[i].getAlias(), !options.ignoreCase);
		}
		return map;
	}

	DbHandle open(RequestContext request) throws SQLException {
		return new DbHandle(connection.createStatement(), request.getQuery().getSql());
	}

	/** Runs the handle's statements (several, joined by ;); they give no rows. */
	DbCursor query(DbHandle handle, ExecContext context, int mode) throws SQLException {
		handle.statement.executeUpdate(handle.sql);
		return null;
	}

	void execute(String sql) throws SQLException {
		try (DbHandle handle = open(new RequestContext(Settings.ofSql(sql), 1))) {
			query(handle, new ExecContext(), 0);
		}
	}

	/** The SQL name of a type; the cache can't hold a value of a type without one (an object, array or structure). */
	static String typeNameOf(int type) {
		JDBCType t = JDBCType.valueOf(type);
		if (t == JDBCType.OTHER || t == JDBCType.JAVA_OBJECT || t == JDBCType.ARRAY || t == JDBCType.STRUCT || t == JDBCType.REF || t == JDBCType.DISTINCT
				|| t == JDBCType.DATALINK || t == JDBCType.REF_CURSOR || t == JDBCType.NULL) {
			throw new IllegalArgumentException("The cache can't hold a value of the type " + t.getName() + ".");
		}
		return t.getName();
	}

	/** The SQL type of a type name: the database's own names first, then the JDBC names. */
	DataTypeInfo resolveType(String typeName, int size, int precision, int scale, boolean unsigned) {
		DataTypeInfo info = new DataTypeInfo();
		Integer code = ((DbInfo) metadata).getColumnTypes().get(typeName.toUpperCase());
		info.typeCode = code != null ? code : JDBCType.valueOf(typeName).getVendorTypeNumber();
		return info;
	}
}
