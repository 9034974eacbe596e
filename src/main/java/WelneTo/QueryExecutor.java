package WelneTo;

/** 
 * A statement that converts its request before executing it.
 */

public class QueryExecutor extends Statement
{
   /** The table of an in-memory query, its columns, and its rows as prepared. */
   private TempTable table;
   private ColumnInfo[] columns;
   private ResultRow rows;

   public QueryExecutor()
   {
   }

   /** An in-memory query (MemoryLoadingCommand); the flag is whether parse() checks the statement's first word. */
   public QueryExecutor(boolean checkCommandType)
   {
     // checkCommandType is inherited. It decides whether parse() checks the statement's first
     // word.
     this.checkCommandType = checkCommandType;
   }

   public void setColumns(ColumnInfo[] columns)
   {
     this.columns = columns;
   }

   public void setTable(TempTable table)
   {
     this.table = table;
   }

   public void setSettings(Settings settings)
   {
     // This replaces request, which run and execute read.
     request = settings;
   }

   public void setMode(int mode)
   {
     resultOptions = mode;
   }

   /** Reads the rows of the table under its columns. */
   public void prepare()
   {
     // table and columns must be set first; a null table throws here. After this, run stays in
     // memory.
     rows = new ResultBuilder(table, null).create(columns, table.rows);
   }

   @Override
   public ResultRow run() throws Exception
   {
     // Once prepare has run, no conversion happens. Filter, sort and limit are applied to the
     // prepared rows, and that same object is returned.
     if (rows != null)
     {
       // in memory: the statement's filter, sort and limit on the rows prepared
       QueryEvaluator.apply(rows, request.getStatement());
       return rows;
     }
     // A new converter is built on each call, and its result replaces parsed.
     ODataConverter converter = new ODataConverter (service, getOptions());
     parsed = converter.convert (new RequestContext (request, 
         getRequestPath(), null, null)); 
     return converter.execute (parsed, parameters, getMaxRows());
   }

   /** Runs the statement's SQL through this executor's pipeline and returns its rows. */
   public DbCursor execute(StatementBuilder statement, ExecContext context, int mode) throws Exception
   {
     // context is not used. request and resultOptions are replaced before the cursor is created.
     request = statement.getRequest().getQuery();
     resultOptions = mode;
     return createCursor();
   }
}
