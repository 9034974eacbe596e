package WelneTo;

/** How a table that is read through its parent is reached: the parent's set, its key and the required columns. */
public class ParentLinkInfo {
	public String tableName;
	public String parentKeyField;
	public String parentNavigation;
	public String selectColumns;
	public String insertColumns;
	public String updateColumns;
	public String deleteColumns;
}
