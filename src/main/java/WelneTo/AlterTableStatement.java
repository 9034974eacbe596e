/*
 * Parses and runs an ALTER statement. parse checks that the leading keyword is ALTER when
 * command-type checking is on. execute builds the query through the query executor, runs it and,
 * if the connection enables it, clears the schema cache so later lookups see the changed table.
 */
package WelneTo;

class AlterTableStatement extends Statement {
  @Override
  public void parse() throws Exception {
    super.parse();

    // Check command type. It must be "ALTER".
    if (checkCommandType) {
      expectToken(1, "ALTER");
    }
  }

  @Override
  public DbCursor execute() throws Exception {
    RequestContext context = new RequestContext(request, getRequestPath(), null, null);
    QueryExecutor executor = getQueryExecutor();

    query = prepareQuery(executor, context);
    DbCursor cursor = executor.execute(query, executionOptions, resultOptions);

    if (connection.getBoolean(ProviderOption.ResetSchemaCacheOnDDL, false)) {
      try {
        // A failed cache reset is only logged at level 3, so the ALTER result still reaches the
        // caller.
        resetSchemaCache();
      } catch (Exception e) {
        connection.log(3, LogLevels.GENERAL, "Resetting cache in ALTER TABLE statement is failed. Error: " + StringUtils.getErrorMessage(e));
      }
    }

    return cursor;
  }
}
