/*
 * Evaluates an expression string against a clock and returns the result as text, never null. When
 * params[0] is present and non-empty it goes to ClockProvider.of together with the time zone in
 * params[1]; otherwise the default ClockProvider instance is used. Any failure in parsing or
 * evaluating is rethrown as a RequestException with this class's name and the cause's message.
 */
package WelneTo;

public class ExpressionEvaluator extends ParamFunction
    implements FunctionExpr 
{
    @Override
    public String render(
        String expr, 
        String[] params) 
    	throws RequestException
    {
        
        try
        {            
            ClockProvider clock;
            String timeZone = null;
            if(params != null)
            {
                // The time zone is read even when params[0] is empty, and still reaches
                // parseExpression.
                if(params.length>1)
                    timeZone = params[1];
                
                if(params.length>0 && !StringUtils.isNullOrEmpty(params[0]))
                    clock = ClockProvider.of(params[0], timeZone);
                else
                    clock = ClockProvider.getInstance();
            }
            else
            {
                clock = ClockProvider.getInstance();
            }
            
            Expression E = StringUtils.parseExpression(expr, clock, timeZone);
            String result = E.evaluate(clock);
            return StringUtils.nullToEmpty(result);
        }
        catch(Exception ex)
        {
            throw new RequestException(
                StringUtils.getClassName(this),
                StringUtils.getMessage(ex));
        }
    
        
    }
}
