/*
 * Wraps the expression in a span whose style attribute is the HTML-encoded first parameter; the
 * expression itself is inserted unencoded.
 */
package WelneTo;

public class StyleSpanFunction extends ParamFunction 
implements FunctionExpr 
{
		
    @Override
    public String render(
    		String expr, 
	        String[] params)
    	throws RequestException
    {
    	// At least one parameter is required; any beyond the first are ignored.
    	if(params.length<1)
            throw new RequestException(
                StringUtils.getClassName(this),
                "You must set one parameter.");
        
        StringBuilder builder = new StringBuilder();
        builder.append("<span style=\"");
        builder.append(StringUtils.htmlEncode(params[0]));
        builder.append("\">");
        builder.append(expr);
        builder.append("</span>");
        
        return builder.toString();
    }
}
