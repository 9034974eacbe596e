/*
 * Builds a CONSTRAINT ... PRIMARY KEY(...) clause from the columns marked as primary key, in list
 * order, each quoted by this clause's own copy of the dialect (the default one when none is
 * given). The constraint name is "pk_", the first 8 characters of a hash of the table name and
 * column list, "_", and the first 8 characters of a new GUID, so each call yields a different
 * name. With no key columns the result is null.
 */
package WelneTo;

import java.util.Iterator;

class PrimaryKeyClause extends ForeignKeyBase 
{
	private ProcedureName tableName;
	private Dialect dialect;
    
	public PrimaryKeyClause(Dialect dialect) 
	{
		if (dialect == null)
			this.dialect = Dialect.DEFAULT.copy();
		else
			this.dialect = dialect.copy();
	}
	
	public void setTableName(ProcedureName s) { tableName = s; }
	
	@Override
	public String build(ParamList<ColumnDefinition> columns) throws Exception 
	{
		Iterator<ColumnDefinition> it = columns.iterator();
		StringBuilder sb = new StringBuilder();
		while(it.hasNext())
		{
			ColumnDefinition cd = it.next();
			if(cd.isPrimaryKey)
			{
				if(sb.length()>0)
					sb.append(", ");
				sb.append(dialect.quoteIdentifier(cd.name));
			}
		}
		
		if(sb.length()>0) 
		{
			StringBuilder pksb = new StringBuilder();
			pksb.append("CONSTRAINT pk_");
			// A missing table name hashes as an empty string before the column list.
			pksb.append(StringUtils.hash((tableName!= null ? tableName.getName() : "") + "_" + sb.toString()).substring(0, 8));
			pksb.append("_").append(StringUtils.newGuid().substring(0, 8));
			// Example: key columns a and b give PRIMARY KEY(a, b), each name as quoted by the
			// dialect.
			pksb.append(" PRIMARY KEY").append("(").append(sb.toString()).append(")");
			return pksb.toString();
		}
		
		return null;
	}
}
