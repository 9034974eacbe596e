/*
 * Column for an expression or function call over a list of parameters, usable in a select list.
 * Without an explicit label, buildName derives one: the name with dots turned into underscores,
 * then "_" and the name of each parameter. nameOf names a column by its label, an entry by its
 * qualifier and escaped name, and a nested binary, equality or AND expression by joining both
 * sides. Literal TypedValue parameters only count when the name is EXPR or FORMAT. The column
 * never resolves, has no type, and matches only its own name, ignoring case.
 */
package WelneTo;

import java.util.Iterator;

public class ExpressionColumn extends ParamEntry implements SelectableColumn 
{
	/**
	 * Names whose literal parameters become part of the built label; compared with the whole
	 * expression name, ignoring case.
	 */
	static private String[] keywords = { "EXPR", "FORMAT" };
	private final ParamList<ColumnRef> params;
	/**
	 * May be null; the constructors without an owner pass null.
	 */
	private final ExprOwner owner;
	
	public ExpressionColumn(
		String name, ParamList<ColumnRef> params) {
		// The label is derived here, so it is marked not explicit.
		this(name, buildName(name, params), params, false, null);
	}
		
	public ExpressionColumn(
		String name, ParamList<ColumnRef> params, ExprOwner owner) {
		this(name, buildName(name, params), params, false, owner);
	}
	
	public ExpressionColumn(
		String name, String label, ParamList<ColumnRef> params) {
		// The given label is used as is and marked explicit.
		this(name, label, params, true, null);
	}

	public ExpressionColumn(
		String name, String label, ParamList<ColumnRef> params, ExprOwner owner) {
		this(name, label, params, true, owner);
	}

	public ExpressionColumn(
		String name, String label, ParamList<ColumnRef> params, boolean explicitLabel, ExprOwner owner)
	/* 
	 * Constructs an ExpressionColumn with the specified name, label and parameters.
	 * 
	 * @param name
	 * 		The name of the expression column.
	 * 
	 * @param label
	 * 		The name to display to the user for this column.
	 * 
	 * @param params
	 * 		The parameters of this expression column.
	 * 
	 * @param explicitLabel 
	 * 		true if the label was given explicitly; false if it was built from the name
	 * 		and the parameters.
	 */
	{
		super(name, label, explicitLabel);
		this.params = params;
		this.owner = owner;
	}
	
	@Override
	public boolean matchesName(String s)
	{
		// Null or empty names never match.
		if(!StringUtils.isNullOrEmpty(s))
			return (s.equalsIgnoreCase(getName()));
	
		return false;
	}
	
	public ParamList<ColumnRef> getParams() { return params; }
	
	public ExprOwner getOwner() { return owner; }
	
	@Override
	public boolean isResolvable() { return false; };
	
	@Override
	public SqlType getType() { return null; }

	@Override
	public Object clone() 
	{
		// Passes the current label and its explicit flag, so the label is kept rather than rebuilt
		// from the parameters.
		ExpressionColumn expr = new ExpressionColumn(getName(), getLabel(), getParams(), isLabelExplicit(), owner);
		expr.copyFrom(this);
		
		return expr;
	}
	
	public String getTableName()
	{
		String s = getName();
		if(!StringUtils.isNullOrEmpty(s))
		{
			// Everything before the last dot: "orders.total" gives "orders"; a name without a dot
			// gives null.
			int i = s.lastIndexOf(".");
			if(i>-1)
				return s.substring(0, i);
		}

		return null;
	}
	
	/**
	 * True only for names starting with "fn ", space included.
	 */
	public boolean isFunction() { return getName().startsWith("fn "); }

		private static String buildName(
	String name, ParamList<ColumnRef> params) 
	{
		StringBuffer sb = new StringBuffer();
		if(name != null)
		{
			// Example: name "a.b" with a non-literal entry "x" and a literal gives "a_b_x"; the
			// literal is skipped because "a.b" is not EXPR or FORMAT.
			sb.append(StringUtils.replace(name, ".", "_"));
			Iterator<ColumnRef> it = params.iterator();
			while(it.hasNext()) 
			{
				ColumnRef param = it.next();
				boolean add = false;
				if(!(param instanceof TypedValue))
					add = true;
				else 
				{
					for(int i = 0; i < keywords.length; i++) 
					{						
						if(StringUtils.equalsIgnoreCase(keywords[i], name)) 
						{
							add = true;
							break;
						}
					}
				}
				
				if(add) 
				{
					String prmName = nameOf(param);
					// A parameter whose name comes out null or empty adds nothing, not even the
					// underscore.
					if(prmName != null && prmName.length() > 0)
						sb.append("_").append(prmName);
				}
			}
		}
		
		return sb.toString();
	}

	private static String nameOf(ColumnRef param) 
	{
		if(param instanceof ExpressionColumn) 
		{
			ExpressionColumn col = (ExpressionColumn)param;
			return col.getLabel();
		}
		else if(param instanceof ParamEntry) 
		{
			// Need to check the entry before the value.
			String entryName = null;
			// A qualified entry is named qualifier first: qualifier "s.t" and name "c" give
			// "s_t_c", the qualifier's dots turned into underscores by buildName with an empty
			// list.
			if(((ParamEntry)param).getQualifier() != null)
				entryName = buildName(((ParamEntry)param).getQualifier().getName(), new ParamList<ColumnRef>());
			
			if(entryName != null && entryName.length() > 0)
				return entryName + "_" + escapeName(((ParamEntry)param).getName());
			else
				return escapeName(((ParamEntry)param).getName());
		}
		else if(param instanceof BinaryExpr) 
		{
			// Need to iterate the ref tree to extract name
			BinaryExpr binExpr = (BinaryExpr)param;
			ColumnRef leftParam = binExpr.getLeft();
			ColumnRef rightParam = binExpr.getRight();
			StringBuilder sb = new StringBuilder();
			// Recurses into both sides: left "a" and right "b" give "a_b"; the equality and AND
			// branches also put the operator between them.
			sb.append(nameOf(leftParam)).append("_").append(nameOf(rightParam));
			return sb.toString();
		}
		else if(param instanceof EqualityExpr) 
		{
			// Need to iterate the ref tree to extract name
			EqualityExpr expr = (EqualityExpr)param;
			ColumnRef leftParam = expr.getLeft();
			ColumnRef rightParam = expr.getRight();
			StringBuilder sb = new StringBuilder();
			sb.append(nameOf(leftParam)).append("_").append(expr.getOperator()).append("_").append(nameOf(rightParam));
			return sb.toString();
		}
		else if(param instanceof AndExpr) 
		{
			// Need to iterate the ref tree to extract name
			AndExpr expr = (AndExpr)param;
			ColumnRef leftParam = expr.getLeft();
			ColumnRef rightParam = expr.getRight();
			StringBuilder sb = new StringBuilder();
			sb.append(nameOf(leftParam)).append("_").append(expr.getOperator()).append("_").append(nameOf(rightParam));
			return sb.toString();
		}
		
		else if(param instanceof TypedValue && param.isResolvable())
			return param.getValue().asString((String)
				SqlType.getDefault().getValue());
		
		// Any other parameter gets an empty name, which buildName skips.
		return "";
	}

	private static String escapeName(String name)
	{
		String result = "";
		for(int i = 0; i<name.length(); i++)
		{
			// Characters are kept as is while the result is still blank, so a leading
			// non-identifier character passes through; after that each one is replaced by
			// StringUtils.encodeChar of its code.
			if(!StringUtils.isIdentifierChar(name.charAt(i))&&
					!StringUtils.isBlank(result))
				result += StringUtils.encodeChar((int)name.charAt(i));
			else
				result += name.charAt(i);
		}        

		return result;
	}
}
