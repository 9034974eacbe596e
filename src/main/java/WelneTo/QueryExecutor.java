package WelneTo;

/** 
 * A statement that converts its request before executing it.
 */

public class QueryExecutor extends Statement
{
   @Override
   public ResultRow run() throws Exception
   {
     ODataConverter converter = new ODataConverter (service, getOptions());
     parsed = converter.convert (new RequestContext (request, 
         getRequestPath(), null, null)); 
     return converter.execute (parsed, parameters, getMaxRows());
   }

   /** Runs the statement's SQL through this executor's pipeline and returns its rows. */
   public DbCursor execute(StatementBuilder statement, ExecContext context, int mode) throws Exception
   {
     request = statement.getRequest().getQuery();
     return cursor(run());
   }
}
