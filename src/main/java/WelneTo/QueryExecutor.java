package WelneTo;

import java.util.Iterator;
import java.util.List;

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
     ResultRow result = run();
     List<String> names = result.getColumns();
     ColumnInfo[] columns = new ColumnInfo[names.size()];
     for (int i = 0; i < columns.length; i++) {
       ItemData column = new ItemData();
       column.put("ColumnName", names.get(i));
       columns[i] = new ColumnInfo(new ItemAdapter(column), i);
     }
     Iterator<ItemAdapter> rows = result.getRows().iterator();
     return new DbCursor() {
       private ItemAdapter row;

       public boolean next() {
         row = rows.hasNext() ? rows.next() : null;
         return row != null;
       }

       public ColumnInfo[] getColumns() {
         return columns;
       }

       public Object getValue(int id) {
         return row.getValue(names.get(id));
       }
     };
   }
}
