package WelneTo;

public interface DataStore
{
  public ConnectionSettings getConnection();
  public ConnectionSettings getSchema();

  public ConnectionSettings getCatalog();

  public int getColumnIndex(String column) throws ODataException;

  public String readProperty(String index) throws ODataException;

  public String lookupText(String name, int code ) throws ODataException;

  public void setProperty(String Item, String value) throws ODataException;

  public void setPropertyAt(String index, String value, int iRow) throws ODataException;

  public ConnectionSettings getSettings();
  public void commit() throws ODataException;

  public void putValue(String Item, String value) throws ODataException;

  public String getProperty(String index) throws ODataException;

  public void drop(String resourceName) throws ODataException;

  public void createEntry(String type, ConnectionSettings model, ConnectionVisitor image,
    ConnectionSettings criteria, ConnectionSettings criteria2) throws ODataException;

  public ConnectionSettings[] listEntries(String entityType, ConnectionSettings criteria) throws ODataException;

  public ConnectionSettings[] listRange(String entitySet, ConnectionSettings columnwiseData,
    ConnectionSettings image) throws ODataException;

	public Object findObject(final String name);

	public void remove(Navigable from) throws ODataException;

	public void setLink(Navigable from, ConnectionSettings parent) throws ODataException;

	public void setLinkAs(Navigable from, ConnectionSettings refId, ConnectionVisitor image) throws ODataException;

	public ConnectionSettings[] listLinks(Navigable from, ConnectionSettings selection) throws ODataException;

	public Object fetchObject(String selector) throws ODataException;

  public void storeObject(String name, Object obj) throws ODataException ;
}
