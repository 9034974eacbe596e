/*
 * Runs a statement against a table already held in memory, marking it with the LOADMEMORY option
 * when loaded for this statement, and returns a cursor from a query executor over that table.
 */
package WelneTo;

import java.util.Vector;

class MemoryLoadingCommand extends Statement
{
	/** The table in memory, and whether it was loaded into memory for the statement. */
	TempTable table;
	boolean loadIntoMemory;

	@Override
	public void initialize() throws Exception
	{
		super.initialize();
		if (loadIntoMemory)
			addOption(128, "LOADMEMORY");
	}

	@Override
	public DbCursor createCursor() throws Exception
	{
		// An empty table skips the executor and yields a result with no columns and no rows.
		if (table.isEmpty())
		{
			ResultBuilder resultBuilder = new ResultBuilder(table, null);

			return resultBuilder.create(new ColumnInfo[]
			{}, new Vector()).toCursor();
		}
		SqlStatement statement = request.getStatement();

		QueryExecutor executor = new QueryExecutor(false);
		executor.setColumns(table.getColumns());
		executor.setTable(table);
		executor.setSettings(new Settings(statement));
		executor.setMode(1);

		executor.prepare();
		return executor.execute(context);
	}
}
