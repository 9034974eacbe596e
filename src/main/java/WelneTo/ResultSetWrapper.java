/*
 * Wrapper that forwards every call to a ResultSetCore built from the cursor name, plus the
 * connection when given. It adds no logic of its own, so navigation, execution and closing behave
 * exactly as in the core, and as an AutoCloseable it closes the core when used in
 * try-with-resources.
 */
package WelneTo;

public final class ResultSetWrapper
implements AutoCloseable
{
	/**
	 * One core per wrapper, fixed at construction.
	 */
	private final ResultSetCore core;

	public ResultSetWrapper(String cursorName)
	{
		core = new ResultSetCore(cursorName);
	}

	public ResultSetWrapper(String cursorName, ConnectionManager connection)
	{
		core = new ResultSetCore(cursorName, connection);
	}

	public boolean isOpen() { return core.isOpen(); }

	public ItemAdapter nextRow()
		throws Exception
	{
		return core.nextRow();
	}

	public ItemAdapter[] fetchRows(int rowCount)
		throws Exception
	{
		return core.fetchRows(rowCount);
	}

	public ItemAdapter previousRow()
		throws Exception
	{
		return core.previousRow();
	}

	public ItemAdapter firstRow()
		throws Exception
	{
		return core.firstRow();
	}

	/**
	 * Returns the core's exception for the given method name rather than throwing it, though the
	 * call itself may throw.
	 */
	public Exception error(String methodName)
		throws Exception
	{
		return core.error(methodName);
	}

	public void execute(String commandText)
		throws Exception
	{
		core.execute(commandText);
	}

	public void prepare(String commandText)
		throws Exception
	{
		core.prepare(commandText);
	}

	public int affectedRows() throws Exception
	{
		return core.affectedRows();
	}

	public int columnCount() throws Exception
	{
		return core.columnCount();
	}

	public void setMaxRows(int rowCount)
	{
		core.setMaxRows(rowCount);
	}

	public ItemAdapter currentRow()
	{
		return core.currentRow();
	}

	public String getCursorName() { return core.getCursorName(); }

	public String getSql() { return core.getSql(); }

	public void close() throws Exception { core.close(); }
	
	/**
	 * Static, so it needs no instance; delegates to ResultSetCore.typeName.
	 */
	static public String typeName(java.sql.JDBCType type, ProviderConfig dialect) 
	{
		return ResultSetCore.typeName(type, dialect);
	}

}
