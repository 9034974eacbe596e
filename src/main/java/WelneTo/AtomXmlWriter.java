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
   * @param row The row.
   */
  @Override
  public void writeRow(ResponseContext context, ResponseData row)
      throws ODataException
  {

    // Write the header first.
    if (!headerWritten) {
      writeHeader();
      headerWritten = true;
    }
    
    // Now write the row.
    writeEntry(row);
    entryCount++;
    
    // Flush the buffer once the threshold is reached.
    if (entryCount > 150) {
      flush(context);
      entryCount = 0;
    }
  }

  /**
   * Close the document, opening it first when there were no rows.
   */
  @Override
  protected void writeFooter(ResponseContext context)
      throws RequestException
  {
    // With no rows, writeRow never ran. The header is written here so the closing tag below has an
    // opening tag to match.
    if (!headerWritten) {
      writeHeader();
      headerWritten = true;
    }
    // This must use the same entitySetName as writeHeader, or the root open and close tags will
    // not match.
    output.append("</" + entitySetName + ">\r\n");
    flush(context);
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
   * @param row The row
   */
  protected void writeEntry(ResponseData row)
      throws ODataException 
  {
    // The quotes are part of the value. For example, namespace "NS" and entity set "Items" give
    // "NS.ItemsOutput" in quotes.
    String entityType = "\"" + namespace + "." + entitySetName + "Output\"";
    output.append(indent + "<element m:type=" + entityType + ">\r\n");
    if (selectsAll(selection))
    {
      Vector cols = row.getColumnNames("*", false);
      int length = cols.size();
      int written = 0;
      for (int column = 0; column < length ; column++)
      {
          String columnName = (String) cols.get (column);
        // Columns whose name ends in "@type" are not written as elements.
        if (!columnName.endsWith("@type")) {
          String value = row.getValue(columnName);
          if (value != null) {
            // The name is passed through sanitizeName in both the open and the close tag so the
            // two always match. The value is HTML-encoded.
            output.append(childIndent + "<" + TypeUtils.sanitizeName(columnName) + ">");
            output.append(StringUtils.htmlEncode(value));
            output.append("</" + TypeUtils.sanitizeName(columnName) + ">\r\n");
          } 
          else {
            // A null value becomes an empty element marked m:null="true", which keeps it distinct
            // from an empty string.
            output.append(childIndent + "<" + TypeUtils.sanitizeName(columnName) + " m:null=\"true\"/>\r\n");
          }
          written++;
        }
      }
    } else {
      // Only the selected columns are written, in selection order. The "@type" filter above does
      // not apply here.
      for (int column = 0; column < selection.items.size(); column++) {
        String columnName = selection.items.get(column).name;
        String value = row.getValue(columnName);
        if (value != null) {
          output.append(childIndent + "<" + TypeUtils.sanitizeName(columnName) + ">");
          output.append(StringUtils.htmlEncode(value));
          output.append("</" + TypeUtils.sanitizeName(columnName) + ">\r\n");
        } 
        else {
          output.append(childIndent + "<" + TypeUtils.sanitizeName(columnName) + " m:null=\"true\"/>\r\n");
        }
      }
    }
    output.append(indent + "</element>\r\n");

  }

}
