package WelneTo;

/** 
 * Holds a list of parameters together with a list of column types.
 */

public class ColumnsAndTypes
{
   private final QueryParam[] colInfo;
   private final ColumnType[] columns;

   public ColumnsAndTypes (QueryParam[] colInfo, ColumnType[] columns )
   {
      this.colInfo = colInfo;
      this.columns = columns;
   }

   /**
    * Provide the list of parameters
    */ 
   public QueryParam[] getParts () throws Exception
   {
      return colInfo;
   }

   /**
    * Provide the list of column types
    */
   public ColumnType[] getTypes () throws Exception
   {
      return columns;
   }

}
