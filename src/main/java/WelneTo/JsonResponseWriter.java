/*
 * Writes rows as a JSON object {"data":[...]} in which each row is an array of quoted, formatted
 * values, optionally wrapped in a JSONP callback call. writeHeaders marks the response as jsonp,
 * loads the column list from columnOptions, checks the callback and writes the opening. Each
 * writeRow appends one array and flushes, and writeFooter closes the array, the object and the
 * callback. Column order follows columnOptions, and a "*" option makes each row add any new
 * columns it brings.
 */
package WelneTo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JsonResponseWriter extends BaseResponseWriter
    implements JsonDataWriter
{
    /**
     * True until the first row, so every later row is preceded by a comma.
     */
    private boolean first = true;
    
    public ResponseData responseData = null;
    private boolean useAllColumns = false;
    /**
     * Columns written in each row, in order; grows row by row when useAllColumns is set.
     */
    private Vector columnNames = new Vector();
    /**
     * Column name to label, only for columns with a non-empty label.
     */
    private Hashtable aliases = new Hashtable();

    @Override
    public void writeRow(ResponseContext requestContext, ResponseData data) 
	throws RequestException
    {
        if(!first)
            content.append(",");
        
        content.append("[");
        
        // always output ALL columns in the select list.  Do this by adding each one as
        // we process each row to the columnNames list.
        if (useAllColumns) {
            Vector selectList = data.getColumnNames((String) null, false);
            // A column first seen in a later row is missing from the arrays of earlier rows.
            for (int i = 0; i<selectList.size(); i++) {
                if (!columnNames.contains(selectList.get(i))) {
                    columnNames.add(selectList.get(i));
                }
            }
        }
        boolean firstColumn = true;

        for(int i=0; i<columnNames.size(); i++){
            // Filtered-out columns are left out entirely, not written as empty values.
            if(filters.size() > 0 && (!filters.containsKey(columnNames.get(i)) && !filters.containsKey("*"))) continue;
            if(!firstColumn)
                content.append(",");
            else
                firstColumn = false;
            content.append("\"");
            content.append(formatValue(data.getValue((String)columnNames.get(i))));
            content.append("\"");
        }
        
        content.append("]");
        first = false;
        
        flush(requestContext);
    }
    
    @Override
    public void writeHeaders(ResponseContext outputContext)
    throws RequestException
    {
        // Set before the base headers are written.
        outputContext.getSettings().set("jsonp", "true");
        super.writeHeaders(outputContext);
        loadColumns();
        
        // the callback is written as code: a function name (a.b.c) only
        if (!StringUtils.isNullOrEmpty(outputContext.request.callback) && !outputContext.request.callback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*"))
            throw new RequestException(StringUtils.getClassName(this), "The JSONP callback must be a function name.");
        // With callback "app.cb" the output reads app.cb({"data":[...]}).
        if (!StringUtils.isNullOrEmpty(outputContext.request.callback))
            content.append(outputContext.request.callback + "(");
        content.append("{\"data\":[");            
    }

    @Override
    protected void writeFooter(ResponseContext outputContext)
    throws RequestException
    {
        content.append("]}");
        if (!StringUtils.isNullOrEmpty(outputContext.request.callback))
            content.append(")");
        flush(outputContext);
    }
    
    private void loadColumns()
    {
        // Without column options no columns are listed, so each row is written as [].
        if(columnOptions == null) return;
        Enumeration keys = java.util.Collections.enumeration(columnOptions.keySet());
        while(keys.hasMoreElements())
        {
            String colName = keys.nextElement().toString();
            // "*" is not a column; it turns on useAllColumns instead.
            if (colName.equals("*")) {
                useAllColumns = true;
            }
            else {
                columnNames.add(colName);
                BaseResponseWriter.ColumnOption colOption = columnOptions.get(colName);
                if(!StringUtils.isNullOrEmpty(colOption.label))
                    aliases.put(colName, colOption.label);
            }
        }
    }
}
