package WelneTo;

/** 
 * An immutable name/content pair 
 */

public final class NamedContent
{
   private final String name;
   /**
    * Only the references are final. The ColumnRef object is shared with the caller, not copied.
    */
   private final ColumnRef content;

   /** Construct an immutable name/content pair from name and content
    */
   public NamedContent (String name, ColumnRef content)
   {
      this.name = name;
      this.content = content;
   }

   /**
    * Report the name
    */ 
   public String getName ()
   {
      return name;
   }

   /**
    * Report the content
    */
   public ColumnRef getContent ()
   {
      return content;
   }
}
