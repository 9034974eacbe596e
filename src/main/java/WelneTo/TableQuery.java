package WelneTo;

/** A system table whose rows the engine builds from the catalog's metadata, with the table's columns. */
public abstract class TableQuery {
	protected final ConnectionContext context;
	protected final ColumnInfo[] columns;
	protected final Logger logger;
	protected final LogCategory logName = LogLevels.WARNING;
	private final Catalog catalog;

	public TableQuery(Catalog catalog, ColumnInfo[] columns) {
		this.catalog = catalog;
		this.columns = columns;
		this.context = catalog.context;
		this.logger = context.getConnection().getLogger();
	}

	public Catalog getCatalog() {
		return catalog;
	}

	public abstract DbCursor listRoutines() throws Exception;

	/** The rows of a system table's cursor; an error that is not the service's says its message. */
	static ResultRow rows(java.util.concurrent.Callable<DbCursor> table) throws ODataException {
		try {
			// An ODataException passes through unchanged.
			return Statement.rows(table.call());
		} catch (ODataException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, checked or not, is rethrown as an ODataException carrying its
			// message.
			throw new ODataException("", StringUtils.getMessage(e));
		}
	}

	/** Columns of these names, in this order. */
	static ColumnInfo[] columns(String... names) {
		ColumnInfo[] columns = new ColumnInfo[names.length];
		for (int i = 0; i < names.length; i++) {
			ItemData column = new ItemData();
			column.put("ColumnName", names[i]);
			// Each column's index is its position in names, counting from 0.
			columns[i] = new ColumnInfo(new ItemAdapter(column), i);
		}
		return columns;
	}
}
