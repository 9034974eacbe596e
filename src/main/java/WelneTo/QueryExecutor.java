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
}
