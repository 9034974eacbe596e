package WelneTo;

import java.util.Vector;

class MemoryLoadingCommand extends Statement
{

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
		if (table.isEmpty())
		{
			ResultBuilder resultBuilder = new ResultBuilder(table, null);

			return resultBuilder.create(new ColumnInfo[]
			{}, new Vector()).toCursor();
		}
		QueryOption options = Settings.from(context.getSession().getProperties()).getQueryOption();

		SettingsBuilder settingsBuilder = new SettingsBuilder(null);
		settingsBuilder.add(SortOption.valueFor(options.getOrder()).create());
		settingsBuilder.add(options);

		QueryExecutor executor = new QueryExecutor(false);
		executor.setColumns(table.getColumns(false));
		executor.setTable(table);
		executor.setSettings(new Settings(settingsBuilder));
		executor.setMode(1);

		executor.prepare();
		return executor.execute(arguments);
	}
}
