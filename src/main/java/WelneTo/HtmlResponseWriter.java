/*
 * Streams response rows as an HTML page. The first writeRow, or writeFooter when there are no
 * rows, writes the head and opens the table; the first row also builds the header and fixes the
 * columns every later row is written with. Each row is appended to a buffer that is flushed as
 * UTF-8 to the context's output at once, and writeFooter closes the table, body and document.
 * writeHeaders sets the text/html content type and the rss filter, so it must run before the first
 * row for that filter to apply.
 */
package WelneTo;

import java.util.Vector;
import WelneTo.HtmlUtils.ColumnInfo;

public class HtmlResponseWriter extends BaseResponseWriter
{

    /**
     * Null until the first row; then holds, in order, the column references kept for the header,
     * and every data row uses exactly these.
     */
    private Vector columnNames = null;
    private boolean tableOpened = false;
    /**
     * Set by writeHeaders when the request has the ex_non_rss flag; drops columns whose prefix is
     * "rss".
     */
    private boolean rssFiltered = false;
    private boolean htmlStarted = false;
    /**
     * Column list the header was built from, before any column was skipped.
     */
    private Vector rowColumns = null;

    /**
     * Text not yet written; replaced with a new buffer after each successful flush.
     */
    private StringBuffer buffer = new StringBuffer();

    private String buildHeaderRow(ResponseData data) 
	throws RequestException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<tr>");
        // Columns come from the base writer's global list when useGlobalColumns is set, otherwise
        // from this first row's own names.
        if(useGlobalColumns){
            rowColumns = getColumns();
        }
        else{
            rowColumns = data.getColumnNames((String) null, false);
        }
        for(int i=0; i<rowColumns.size(); i++)
        {
            String columnRef = (String)rowColumns.elementAt(i);
            ColumnInfo colInfo = HtmlUtils.getColumnInfo(columnRef);
            // Columns HtmlUtils cannot describe are skipped and so never appear in data rows
            // either.
            if(colInfo == null) continue;
            if(colInfo.prefix!= null && colInfo.prefix.equals("rss") && rssFiltered) continue;
            // exclude columns based on filter
            if(filters.size() > 0 && (!filters.containsKey(colInfo.name) && !filters.containsKey("*"))) continue;
            // The raw reference is stored, not the parsed name, because cellText looks values up
            // by it.
            columnNames.add(columnRef);
            writeHeaderCell(sb, colInfo);
        }
        sb.append("</tr>\n");        
        return sb.toString();
    };
    

    private void writeHeaderCell(StringBuilder sb, ColumnInfo colInfo) 
		{
        String columnName = colInfo.name;
        if (!raw) 
	    {
            // Unless raw output is asked for, the title-formatted name is shown, falling back to
            // the plain name when formatting gives nothing.
            String fmtTitle = formatTitle(colInfo.name);
            columnName = StringUtils.defaultIfEmpty(fmtTitle, columnName);               
        }
        sb.append("<th>");
        sb.append(StringUtils.htmlEncode(columnName));
        sb.append("</th>");

    }    

    
    private String buildDataRow(
        ResponseData data)
    	throws RequestException
	{        
        StringBuilder sb = new StringBuilder();
        sb.append("<tr>");
        for(int i=0; columnNames != null &&i<columnNames.size(); i++)
        {
            String name = (String)columnNames.elementAt(i);
            String value = cellText(data, name);
            sb.append("<td>").append(StringUtils.htmlEncode(value)).append("</td>");
        }
        sb.append("</tr>\n");
        return sb.toString();
    }
    
    private String cellText(ResponseData data, String column) 
		throws RequestException
	{
        String fmt = getFormat(column);
        // All values of the column are fetched and joined into one string before formatting.
        Vector values = data.getValues(column, true);
        String value = formatVector(values);
        String formatted=null;
        // The format is applied only when both it and the value are non-empty; otherwise the value
        // is shown unchanged.
        if(HtmlUtils.isEmpty(fmt) ||
            HtmlUtils.isEmpty(value))
            formatted = value;
        else
            formatted = applyFormat(value, fmt);

        return formatted;   
    }
    
    private void writeHead(ResponseContext requestContext)
	{        
        String rssLink = null;
        boolean addCssSheet = true;
        buffer.append("<html>\n");
        buffer.append("<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf8\" />");
        if(requestContext != null)
        {
            ResponseData rd = requestContext.getData("_profile");
            if(rd != null)
            {
                try
                {
                    // A CSS sheet named in the "_profile" data replaces the inline style; any
                    // error while reading it is ignored and the inline style is used.
                    String css = HtmlUtils.unescape(rd.getValue("htmlcsssheet"));
                    if(css != null)
                    {
                        addCssSheet = false;
                        buffer.append("<link href=\"" + css + "\" rel=\"stylesheet\" type=\"text/css\"></link>");
                    }
                }
                catch(Exception ignore) { }
            }
        }   
        
        if(addCssSheet)
        {
            buffer.append("<style>table, td, th { font-family:verdana, arial; font-size:.85em; padding: 3; border:1px solid gainsboro; border-collapse: collapse} </style>\n");
        }
        
        buffer.append("</head>\n");
        buffer.append("<body>\n");
        
    }
    
    
    @Override
    public void writeRow(ResponseContext requestContext, ResponseData data) 
		throws RequestException
    {
        openTable(requestContext);
        
        // The header is built once, from the first row.
        if(columnNames == null)
        {
            columnNames = new Vector();
            buffer.append(buildHeaderRow(data));
        }

        buffer.append(buildDataRow(data));
        
        // Flushing after every row sends the page out row by row instead of holding it all.
        flush(requestContext);                
        
    }
    
    protected void flush(ResponseContext requestContext) throws RequestException
    {
        try
        {
            byte[] bytes = TextEncoder.toUtf8Bytes(buffer.toString());
            // With no output stream the bytes are dropped, but the buffer is still reset.
            if(requestContext.output != null)
            {
                requestContext.output.write(bytes);
                requestContext.output.flush();
            }
            // reset the buffer
            buffer = new StringBuffer();
        }
        catch(Exception ioe)
        {
            // Any write failure becomes an ODataException with the cause's message appended.
            throw new ODataException(
                "rsb:html_repsonse",
                "Unable to write HTML to the response." + 
                "The write failed because of the following error." + 
                    StringUtils.getMessage(ioe));    
        }
        
    }
    
    @Override
    protected void writeFooter(ResponseContext requestContext) throws RequestException
    {
        openTable(requestContext);
        // Written after openTable, so an empty result still yields a complete page with an empty
        // table.
        buffer.append("</table>\n</body>\n</html>\n");
        flush(requestContext);
    }

    /** Starts the page and its table, once: before the first row, or at the end when there is none. */
    private void openTable(ResponseContext requestContext) throws RequestException
    {
        if(!htmlStarted)
        {
            writeHead(requestContext);
            htmlStarted = true;
        }
        if(!tableOpened)
        {
            buffer.append("<table>");
            tableOpened = true;
        }
    }

    private String formatVector(Vector vector)
	{
        String ret = "";
        // Null gives an empty string and a single value is unescaped; several values are each
        // escaped for ',' with '/' and joined with commas.
        if(vector != null)
        {
            if(vector.size() == 1){
                ret = (String)vector.elementAt(0);
                ret = HtmlUtils.unescape(ret);
            }
            else{
                for(int i=0; i<vector.size();i++){
                    if(i!=0) ret+=',';
                    ret+=HtmlUtils.escape((String)vector.elementAt(i), new char[] {','}, '/');
                }
            }
        }
        return ret;
    }
    
    @Override
    public void writeHeaders(ResponseContext outputContext)
	throws RequestException
    {
        super.writeHeaders(outputContext);
        // Content-Type is added after the base headers, and only when the context already has a
        // "_httpheaders" set.
        if(outputContext.getHeaders("_httpheaders") != null)
        {
            HeaderSet hs = outputContext.getHeaders("_httpheaders");
            hs.add("Content-Type", "text/html");
        }
        if(HtmlUtils.hasFlag("ex_non_rss", outputContext.request))
        {
            rssFiltered = true;
        }
    }
}
