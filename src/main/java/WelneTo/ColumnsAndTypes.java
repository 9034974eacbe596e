package WelneTo;

/** 
 * Holds a list of parameters together with a list of column types.
 */

public class ColumnsAndTypes
{
   /**
    * The arrays are kept and returned as given, not copied, so changes the caller makes to them
    * show through. The getters never actually throw.
    */
   private final QueryParam[] parameters;
   private final ColumnType[] columns;

   public ColumnsAndTypes (QueryParam[] parameters, ColumnType[] columns )
   {
      this.parameters = parameters;
      this.columns = columns;
   }

   /**
    * Provide the list of parameters
    */ 
   public QueryParam[] getParts () throws Exception
   {
      return parameters;
   }

   /**
    * Provide the list of column types
    */
   public ColumnType[] getTypes () throws Exception
   {
      return columns;
   }

}
