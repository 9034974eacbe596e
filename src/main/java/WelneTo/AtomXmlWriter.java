package WelneTo;

import java.util.Vector;

/**
 * Writes result rows as XML in the Atom namespace.
 */
public class AtomXmlWriter extends ODataResultWriter {

  /** Has the header been written yet? */
  protected boolean headerWritten = false;

  /** How many entries were written since the last flush? */
  protected int entryCount = 0;

  /**
   * Append a row to the result.
   * @param rowArea The row.
   */
  @Override
  public void writeRow(ResponseContext t, ResponseData rowArea)
      throws ODataException
  {

    // Write the header first.
    if (!headerWritten) {
      writeHeader();
      headerWritten = true;
    }
    
    // Now write the row.
    writeEntry(rowArea);
    entryCount++;
    
    // Flush the buffer once the threshold is reached.
    if (entryCount > 150) {
      flush(t);
      entryCount = 0;
    }
  }

  /**
   * Close the document, opening it first when there were no rows.
   */
  @Override
  protected void writeFooter(ResponseContext t)
      throws RequestException
  {
    if (!headerWritten) {
      writeHeader();
      headerWritten = true;
    }
    output.append("</" + entitySetName + ">\r\n");
    flush(t);
  }
  
  /**
   * Write out the XML header for this file.
   */
  protected void writeHeader()
  {
    output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
    output.append("<" + entitySetName + " xmlns=\""
        + "http://www.w3.org/2005/Atom" + "\" ");
    output.append("xmlns:m=\"" + getMetadataNamespace() + "\" >\r\n");

  }

  /**
   * Write out the XML for a row.
   * @param rowArea The row
   */
  protected void writeEntry(ResponseData rowArea)
      throws ODataException 
  {
    String atRow = "\"" + namespace + "." + entitySetName + "Output\"";
    output.append(indent + "<element m:type=" + atRow + ">\r\n");
    if (selectsAll(selection))
    {
      Vector cols = rowArea.getColumnNames("*", false);
      int length = cols.size();
      int ok = 0;
      for (int column = 0; column < length ; column++)
      {
          String rowData = (String) cols.get (column);
        if (!rowData.endsWith("@type")) {
          String rowTag = rowArea.getValue(rowData);
          if (rowTag != null) {
            output.append(childIndent + "<" + TypeUtils.sanitizeName(rowData) + ">");
            output.append(StringUtils.htmlEncode(rowTag));
            output.append("</" + TypeUtils.sanitizeName(rowData) + ">\r\n");
          } 
          else {
            output.append(childIndent + "<" + TypeUtils.sanitizeName(rowData) + " m:null=\"true\"/>\r\n");
          }
          ok++;
        }
      }
    } else {
      for (int column = 0; column < selection.items.size(); column++) {
        String proc = selection.items.get(column).name;
        String rowData = rowArea.getValue(proc);
        if (rowData != null) {
          output.append(childIndent + "<" + TypeUtils.sanitizeName(proc) + ">");
          output.append(StringUtils.htmlEncode(rowData));
          output.append("</" + TypeUtils.sanitizeName(proc) + ">\r\n");
        } 
        else {
          output.append(childIndent + "<" + TypeUtils.sanitizeName(proc) + " m:null=\"true\"/>\r\n");
        }
      }
    }
    output.append(indent + "</element>\r\n");

  }

}
