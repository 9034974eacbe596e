/*
 * Wraps several statements as one, exposing the current statement's SQL, parameters and metadata
 * and executing only that statement at a time.
 */
package WelneTo;

public class StatementBatch extends Statement
{
  private Statement[]   statements;
  private ResultWrapper currentResult;
  private int           index = -1;

  public StatementBatch(ConnectionManager conn, Statement[] statements) throws Exception
  {
    this.connection = conn;
    this.statements = statements;
    this.currentResult = null;
    // Moves the index from -1 to the first statement; an empty array leaves the batch exhausted at
    // once.
    advance();
  }

  public boolean advance()
  {
    index++;
    if (index > -1 && index < statements.length)
    {
      Statement stmt = currentStatement();
      this.sql = stmt.getSql();
      this.parameters = stmt.getParameters();
      this.metadata = stmt.getMetadata();
      return true;
    }
    else
    {
      this.sql = null;
      // -2 marks exhaustion: the next advance raises it to -1, which fails the index > -1 test, so
      // the batch stays exhausted.
      this.index = -2;
      return false;
    }
  }

  public Statement currentStatement()
  {
    if (statements == null) return null;

    if (index < statements.length && index >= 0) return statements[index];
    else
      return null;
  }

  @Override
  public DbCursor execute(ExecContext ec) throws Exception
  {
    this.context = ec;
    Statement curr = currentStatement();
    if (curr == null) throw ErrorFactory.error("No statement to execute.");

    DbCursor cursor = curr.execute(this.context);
    currentResult = new ResultWrapper(this, cursor);

    return currentResult;
  }

  @Override
  public int getFeatures()
  {
    int ret = 0;
    if (this.statements != null)
    {
      for (Statement stmt : statements)
      {
        // Combines the features of all statements with bitwise OR.
        ret |= stmt.getFeatures();
      }
    }
    return ret;
  }

  @Override
  public void close() throws Exception
  {
    Exception exp = null;
    if (statements != null)
    {
      for (Statement stmt : statements)
      {
        try
        {
          // Every statement is closed even if an earlier one fails; the first failure is rethrown
          // only after the batch is reset.
          stmt.close();
        }
        catch (Exception e)
        {
          // Failure during close
          if (exp == null) exp = e;
        }
      }

      this.index = -1;
      this.statements = null;
      this.sql = null;
    }

    if (exp != null) throw exp;
  }

  @Override
  public DbCursor getResult() throws Exception
  {
    return currentResult;
  }

}
