/*
 * Describes a store that reads and writes feed values by name, invokes operations and hands out
 * connection settings. Its default methods put alias names and row dispatch on top of the abstract
 * members. Most aliases reduce to a single abstract call: the getters to getFeedString or
 * getFeedStringAt, the setters to setFeedValue and the row-ending calls to flush. The first
 * dispatch turns each row returned by invokeWithFeed into values set on this store followed by one
 * flush.
 */
package WelneTo;

public interface DataStore
{
  public ConnectionSettings getConnection();
  public ConnectionSettings getSchema();

  public ConnectionSettings getCatalog();

  public int getFeedInt(String column) throws ODataException;

  public String getFeedString(String name) throws ODataException;

  public String getFeedStringAt(String name, int index ) throws ODataException;

  public void setFeedValue(String name, String value) throws ODataException;

  public void setFeedValueWithType(String name, String value, int type) throws ODataException;

  public ConnectionSettings createEmptyItem();
  public void flush() throws ODataException;

  public void setTitleAndDescription(String title, String description) throws ODataException;

  public String resolveString(String expression) throws ODataException;

  public void callOperation(String resourceName) throws ODataException;

  public void callOperationWithOutputs(String name, ConnectionSettings input, ConnectionVisitor visitor,
    ConnectionSettings output1, ConnectionSettings output2) throws ODataException;

  public ConnectionSettings[] invokeWithInput(String operationName, ConnectionSettings input) throws ODataException;

  public ConnectionSettings[] invokeWithInputOutput(String operationName, ConnectionSettings input,
    ConnectionSettings output) throws ODataException;

	public Object getObject(final String name);

	public void callOperationObject(Navigable operation) throws ODataException;

	public void callOperationWithInput(Navigable operation, ConnectionSettings input) throws ODataException;

	public void callOperationWithInputParams(Navigable operation, ConnectionSettings input, ConnectionVisitor visitor) throws ODataException;

	public ConnectionSettings[] invokeWithFeed(Navigable operation, ConnectionSettings input) throws ODataException;

	public Object getProperty(String name) throws ODataException;

  public void setObject(String name, Object obj) throws ODataException ;

  // The same members under the names that ODataClient and the connector call.

  default String get(String name) throws ODataException { return getFeedString(name); }

  /**
   * Indexed reads go straight to getFeedStringAt; the valid index range is whatever the
   * implementation accepts.
   */
  default String get(String name, int index) throws ODataException { return getFeedStringAt(name, index); }

  /**
   * get, getString and getParam all return getFeedString unchanged, with no default value or check
   * of their own.
   */
  default String getString(String name) throws ODataException { return getFeedString(name); }

  /**
   * Unlike the other aliases, count is answered by the ConnectionSettings that getConnection
   * returns, not by a feed method of this store.
   */
  default int count(String name) throws ODataException { return getConnection().count(name); }

  /**
   * set, setProperty and setValue all go to setFeedValue without a type, unlike
   * setFeedValueWithType.
   */
  default void set(String name, String value) throws ODataException { setFeedValue(name, value); }

  /**
   * writeRow, addRow, commitRow and finishRow are all the same flush, so calling two of them for
   * one row flushes twice.
   */
  default void writeRow() throws ODataException { flush(); }

  /**
   * getOutput is getSchema under another name, and getSettings is createEmptyItem.
   */
  default ConnectionSettings getOutput() { return getSchema(); }

  default ConnectionSettings getSettings() { return createEmptyItem(); }

  default String getParam(String name) throws ODataException { return getFeedString(name); }

  default void setProperty(String name, String value) throws ODataException { setFeedValue(name, value); }

  default void setValue(String name, String value) throws ODataException { setFeedValue(name, value); }

  default void addRow() throws ODataException { flush(); }

  default void commitRow() throws ODataException { flush(); }

  default void finishRow() throws ODataException { flush(); }

  /** Runs the operation with the item as its input: the rows it pushes become rows of this operation. */
  default void dispatch(Navigable operation, ConnectionSettings item) throws ODataException {
    // Each ConnectionSettings in the array from invokeWithFeed becomes one row here. An empty
    // array sets nothing and flushes nothing.
    for (ConnectionSettings row : invokeWithFeed(operation, item)) {
      for (String name : row.getNames()) {
        // Values are copied in the order given by getNames. A name that appears in a later row
        // overwrites the earlier feed value before that row is flushed.
        setFeedValue(name, row.getValue(name));
      }
      // flush runs once per returned row, after all of its values are set. If setFeedValue throws,
      // the exception leaves the loop before that row is flushed.
      flush();
    }
  }

  /** Resets the session: drops what the connection keeps of the service, so that it is read again. */
  default void dispatch(SessionResetEvent event, ConnectionSettings item) throws ODataException {
    ((ConnectionManager) getObject("connection")).clearMetadataCache();
  }
}
