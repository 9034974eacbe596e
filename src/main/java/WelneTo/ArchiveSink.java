/*
 * Declares the callbacks that something producing archive content calls on a receiver. They pass
 * names, entries, labels, items, tables, columns, blobs, records, links and rows, most with an int
 * status first, plus finish, flush and close calls that carry no row data.
 */
package WelneTo;

public interface ArchiveSink {
 
  public void begin(int status);
  public void beginNamed(int status, String archiveName);
  public void addEntry(String entryName, int compressBlockSize, String contents);
  public void setLabel(int status, String label);
  public void addItem(int status, String config_prop, String value, boolean val_is_msn);
  public void setValue(int status, String value);
  /**
   * Unlike addItem, which takes one boolean, addTable takes a boolean array, as do addBlob,
   * addRecord, addLink and addRow. The interface does not fix the length of any of these arrays.
   */
  public void addTable(String image, String name, String tableName, String tableType, boolean val_is_msn[]);
  public void addTableDetails(String base, String catalog, String name, String type, int status,
      String remarks, String typename, String cntxt, String identity,
      String attrs);
  public void setKind(int status, String kind);
  public void addColumn(String colType, String name, String fileType, int topter,
      String str);
  /**
   * finish and flush take no arguments, while close takes a schema type; the interface sets no
   * order among the three.
   */
  public void finish();
  public void addBlob(byte b[], String message, String msName, String cls,
      boolean predefined[]);
  public void close(String schemaType);
  public void addRecord(int status, String name, String type, String label, String value,
      String names[], String t, long cursortype, boolean c[]);
  public void addLink(String key, String value, boolean pkToDep[]);
  public void flush();
  public void addRow(int status, String s, String number, long msn,
      int version, byte buf[], boolean wideSMTP[]);
}
