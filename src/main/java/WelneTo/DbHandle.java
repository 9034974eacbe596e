package WelneTo;

import java.sql.SQLException;
import java.sql.Statement;

/** A statement of the cache database opened for SQL (CacheProvider.open). */
class DbHandle implements AutoCloseable {
	final Statement statement;
	final String sql;

	DbHandle(Statement statement, String sql) {
		this.statement = statement;
		this.sql = sql;
	}

	@Override
	public void close() throws SQLException {
		statement.close();
	}
}
