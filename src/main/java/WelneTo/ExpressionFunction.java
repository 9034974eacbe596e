/*
 * Typed expression node that works out its result type once, caches it, and uses it to convert
 * every evaluated value. The type comes from the scope's column metadata when present. Otherwise
 * it is inferred from the operands: a three-operand form whose first operand names an operator, or
 * a single operand passed through. Precision and scale from numeric combinations are raised to
 * registry minimums when the session is a ConnectionManager.
 */
package WelneTo;

import java.sql.Types;
import java.util.List;

public final class ExpressionFunction extends ExpressionBase
{
	private TypeInfo cachedType;
	
	public ExpressionFunction(ExpressionColumn column, List<Operand> operands)
	{
		super(column, "EXPR", operands);
	}
	
    @Override
    public TypeInfo resolveResultType(EvalScope scope) throws Exception
    {
    	// The cache is per instance and not keyed by scope, so later calls get the first result
    	// whatever scope they pass.
    	if (cachedType == null)
    	{
	    	Session session = scope.getSession();
	    	// This value stays the type code when there is no column info and the operand count is
	    	// neither 1 nor 3.
	    	int typecode = -99;
	    	Integer length = null;
	    	Integer precision = null;
	    	Integer scale = null;
	    	
	    	// Column metadata, when present, replaces operand inference entirely, and it is the
	    	// only source of a length.
	    	ColumnInfo info = scope.getColumnInfo(column);
	    	if (info != null)
	    	{
	    		typecode = info.getTypeCode();
	    		length = info.getLength();
	    		precision = info.getPrecision();
	    		scale = info.getScale();
	    	}
	    	else
	    	{
		        int count = getOperandCount();
		    	if (count == 3)
		    	{
		    		// Operand 0 is evaluated with no cursor and cast to String, so a non-string
		    		// result fails here.
		    		String opname = (String) getOperand(0).evaluateExpression(scope, null);
		    		Operator operator = OperatorLookup.find(opname);
		    		if (operator == Operator.CONCAT)
		    		{
		    			typecode = Types.VARCHAR;
		    		}
		    		else
		    		{
			    		TypeInfo left = getOperand(1).resolveResultType(scope);
			    		TypeInfo right = getOperand(2).resolveResultType(scope);
			    		typecode = TypeResolver.combineTypes(left.typeCode, right.typeCode);
			    		
			    		if (TypeUtil.isPrecisionType(typecode) || TypeUtil.isScaleType(typecode))
			    		{
			    			boolean lft = TypeUtil.isPrecisionType(left.typeCode) || TypeUtil.isScaleType(left.typeCode);
			    			boolean rgt = TypeUtil.isPrecisionType(right.typeCode) || TypeUtil.isScaleType(right.typeCode);
			    			
			    			if (lft && rgt)
			    			{
			    				// Each maximum is taken separately: DECIMAL(10,2) with
			    				// DECIMAL(8,4) gives precision 10 and scale 4.
			    				precision = left.precision > right.precision ? left.precision : right.precision;
			    				scale = left.scale > right.scale ? left.scale : right.scale;
			    			}
			    			else if (lft)
			    			{
			    				precision = left.precision;
			    				scale = left.scale;
			    			}
			    			else
			    			{
			    				precision = right.precision;
			    				scale = right.scale;
			    			}
			    			
			    			if (session instanceof ConnectionManager)
			    			{
			    				TypeRegistry registry = ((ConnectionManager) session).getTypeRegistry();
			    				int min_precision = registry.minPrecision(typecode);
			    				int min_scale = registry.minScale(typecode);
			    				
			    				// Raises each value to the registry floor for the combined type:
			    				// precision 10 with a minimum of 18 becomes 18.
			    				precision = precision > min_precision ? precision : min_precision;
			    				scale = scale > min_scale ? scale : min_scale;
			    			}
			    		}
		    		}
		    	}
		    	else if (count == 1)
		    	{
		    		TypeInfo type = getOperand(0).resolveResultType(scope);
		    		typecode = type.typeCode;
		    	}
	    	}
	    	
	    	if (session instanceof ConnectionManager)
	    	{
	    		TypeRegistry registry = ((ConnectionManager) session).getTypeRegistry();
	    		cachedType = registry.createType(typecode, length, precision, scale);
	    	}
	    	else
	    	{
	    		int sizes[] = TypeUtil.computeSizes(scope.getSession(), typecode, length, precision, scale, false);
	    		cachedType = new TypeInfo(typecode, sizes[0], sizes[1], sizes[2]);
	    	}
    	}
    	
    	return cachedType;
    }
	
	@Override
	public Object evaluateExpression(EvalScope scope, DbCursor cursor) throws Exception
	{
		// The raw value is converted to the cached type code and scale.
		Object result = super.evaluateExpression(scope, cursor);
		TypeInfo type = resolveResultType(scope);
		Converter converter = scope.getConverter();
		return converter.convert(result, type.typeCode, type.scale, null);
	}
}
