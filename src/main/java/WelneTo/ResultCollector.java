/*
 * Gathers connection settings: each collect takes the context's settings, applies the context's
 * properties onto them and appends them to the vector that getItems returns; handle does nothing.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.Vector;

class ResultCollector implements ResultSink, ResultHandler
{
    private Vector<ConnectionSettings> items = 
        new Vector<ConnectionSettings>();
        
    public Vector<ConnectionSettings> getItems() { return items; }
    
    @Override
    public void collect(RequestContext context) throws RequestException
    {
        ConnectionSettings cs = context.getSettings();
        StringUtils.applyProperties(
            context.getProperties(), cs, false);
        
        items.add(cs);
    }
    
    @Override
    public void handle(ArrayList<ConnectionSettings> sources)
        throws RequestException
    {
    }
}
