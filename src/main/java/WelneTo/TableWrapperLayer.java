package WelneTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Routes a table to its script: a system table (sys_schemas...) to its own script, any other table to
 * sys_data with the table's name as input; a procedure to its own script, else to sys_call. The rows of a
 * system table are then evaluated in memory (QueryEvaluator). A #TEMP table is kept in memory (TempTable); the keys
 * that an INSERT returns are kept (MetadataSource) for RETURNING KEYS and LAST_INSERT (InsertedRowQuery).
 */
public class TableWrapperLayer extends ODataQueryLayer {
	/** The system tables whose scripts stand under other names. */
	private static final Map<String, String> SYSTEM_TABLES = Map.of("sys_procedures", "sys_sps", "sys_procedureparameters", "sys_spparams");

	/** The columns of information_schema.ROUTINES, as MySQL names them. */
	private static final ColumnInfo[] ROUTINES = TableQuery.columns("SPECIFIC_NAME", "ROUTINE_CATALOG", "ROUTINE_SCHEMA", "ROUTINE_NAME", "ROUTINE_TYPE",
			"DATA_TYPE", "ROUTINE_BODY", "ROUTINE_DEFINITION", "PARAMETER_STYLE", "IS_DETERMINISTIC", "SQL_DATA_ACCESS", "SECURITY_TYPE", "SQL_MODE",
			"ROUTINE_COMMENT", "CHARACTER_SET_CLIENT", "COLLATION_CONNECTION", "DATABASE_COLLATION");

	public TableWrapperLayer(ConnectionContext context, ODataQueryLayer inner) {
		super(context, inner);
	}

	@Override
	public ResultRow execute(RequestContext request) throws ODataException {
		String table = SYSTEM_TABLES.getOrDefault(request.getQuery().getStatement().getTableName().toLowerCase(),
				request.getQuery().getStatement().getTableName());
		ItemData input = (ItemData) request.getProperties().get("input");
		if ("information_schema".equalsIgnoreCase(request.getQuery().getStatement().getTable().getSchema()) && table.equalsIgnoreCase("ROUTINES")) {
			ResultRow rows = TableQuery.rows(() -> new RoutinesTableQuery(new Catalog(context), ROUTINES).listRoutines());
			QueryEvaluator.apply(rows, request.getQuery().getStatement());
			return rows;
		}
		try {
			if (TableUtils.isTempTable(request.getQuery().getStatement().getTable())) {
				return TempTable.execute(context.getConnection(), request.getQuery().getStatement());
			}
			SqlStatement insert = request.getQuery().getStatement();
			if (insert.source != null) {
				// INSERT ... SELECT: the SELECT's rows, their values by position onto the columns listed (else the SELECT's), are the rows inserted
				ResultRow selected = Statement.rows(new QueryBuilder().build(context.getConnection(), new Settings(insert.source)).execute(new ExecContext()));
				List<String> names = insert.columns.isEmpty() ? selected.getColumns() : insert.columns;
				for (ItemAdapter row : selected.getRows()) {
					java.util.LinkedHashMap<String, String> values = new java.util.LinkedHashMap<String, String>();
					for (int i = 0; i < names.size(); i++) {
						values.put(names.get(i), row.getValue(selected.getColumns().get(i)));
					}
					insert.getValues().add(values);
				}
			}
			if (request.getQuery().getStatement().isReturningKeys() || table.equalsIgnoreCase("LAST_INSERT")) {
				InsertedRowQuery inserted = new InsertedRowQuery();
				inserted.connection = context.getConnection();
				inserted.setQuery(request.getQuery());
				inserted.prepare();
				return Statement.rows(inserted.createResult());
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
		if (request.getQuery().getStatement().isProcedure()) {
			boolean script = ScriptRegistry.forBusinessCentral().hasScript(table + ".rsb");
			request.getProperties().put("resource", script ? table + ".rsb" : "sys_call.rsd");
		} else if (ScriptRegistry.forBusinessCentral().hasScript(table + ".rsd")) {
			request.getProperties().put("resource", table + ".rsd");
			ResultRow rows = super.execute(request);
			QueryEvaluator.apply(rows, request.getQuery().getStatement());
			return rows;
		} else {
			request.getProperties().put("resource", "sys_data.rsd");
			input.put("Table", table);
			return query(request, table);
		}
		return super.execute(request);
	}

	/**
	 * Reads a table of the service: the service answers the WHERE, ORDER BY, LIMIT, OFFSET and COUNT(*) of a SELECT
	 * when it can say the whole WHERE and reads the table directly; else the rows are evaluated here.
	 */
	private ResultRow query(RequestContext request, String table) throws ODataException {
		SqlStatement statement = request.getQuery().getStatement();
		if (!(statement instanceof SelectStatement)) {
			ResultRow rows = super.execute(request);
			if (statement.getStatementType() == StatementType.INSERT) {
				context.getConnection().getMetadataSource().setKeys(table, rows);
			}
			return rows;
		}
		String schema = StringUtils.defaultIfEmpty(statement.getTable().getSchema(), context.getConnection().getSchemaName());
		UrlBuilder[] tables = context.getConnection().getTables(null, schema, table);
		SelectStatement select = (SelectStatement) statement;
		select.columnSet = new ColumnSetBuilder(tables.length > 0 ? context.getConnection().getColumns(null, tables[0].getSchemaName(), table) : new ColumnInfo[0]);
		// the service answers the statement when it can say its whole WHERE: no function (SimpleQueryChecker), no column that $filter may not
		// name (CriteriaFilteringVisitor) nor subquery; and when its select list has no expression; a feed (FeedURL) answers none of it
		SimpleQueryChecker checker = new SimpleQueryChecker();
		boolean pushed;
		try {
			checker.visitClause(ClauseType.CRITERIA, statement.getWhere());
			new ExpressionVisitor() {
				@Override
				protected FilterExpr simplifyExpression(FilterExpr node) throws Exception {
					if (node instanceof TableQueryNode) {
						((LimitWrapper) ((TableQueryNode) node).getRight()).load(context.getConnection());
					}
					return super.simplifyExpression(node);
				}
			}.visitClause(ClauseType.CRITERIA, statement.getWhere());
			pushed = (statement.getWhere() == null || QueryOptions.isPushable(statement.getWhere())
					&& QueryOptions.filterable(statement.getWhere(), table, select.columnSet) == statement.getWhere()) && checker.isSimple()
					&& select.getExpressions().isEmpty() && tables.length > 0 && "EntitySet".equals(tables[0].get("other:TableKind"))
					&& !StringUtils.toBoolean(tables[0].get("other:isParentKeyRequired"), false) && StringUtils.isEmpty(context.getConnection().getProperty("FeedURL"));
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
		// a source that can't skip rows (UseClientSidePaging) reads LIMIT + OFFSET rows (LimitOffsetQueryBuilder); the OFFSET rows are skipped here
		boolean skipless = pushed && context.getConnection().getBoolean("UseClientSidePaging", false) && select.getOffset() > 0;
		if (!pushed || skipless) {
			request.setQuery(request.getQuery().withStatement(select.withoutLimits()));
		}
		try {
			if (skipless) {
				select.scope = request.getQuery();
				new LimitOffsetQueryBuilder(new Settings(select)).adjustLimit(request.getQuery(), new ExecContext());
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
		ResultRow rows = super.execute(request);
		rows.range(skipless ? select.getOffset() : 0, -1);
		if (statement instanceof SelectStatement && ((SelectStatement) statement).getColumns().isEmpty() && !((SelectStatement) statement).isCount()) {
			List<String> columns = new ArrayList<String>();
			for (ColumnInfo column : tables.length > 0 ? context.getConnection().getColumns(null, tables[0].getSchemaName(), table) : new ColumnInfo[0]) {
				columns.add(column.getName());
			}
			rows.setColumns(columns);
		}
		QueryEvaluator.apply(rows, statement, pushed);
		return rows;
	}
}
