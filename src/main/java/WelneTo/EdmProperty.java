package WelneTo;

import java.util.Hashtable;
import java.util.List;

/**
 * A property of an entity: its name, type and value, and the properties it holds when complex.
 * Also a column of a table as the column listers write it (the fields after children).
 */
public class EdmProperty {
	public String name;
	public String type;
	public String value;
	public boolean isCollection;
	public boolean isComposite;
	public Hashtable<String, EdmProperty> children;

	public String columnName, tableName, description, columnSize, internalName, references, columnType, ownerTable;
	public String entityName, schemaNamespace, parentEntitySet, navEntitySet, navRefTable, navIsCollection, baseSchemaName;
	/** The OData type (other:internaldatatype). */
	public String dataType = "";
	/** The navigation properties the column leads through, comma separated. */
	public String navProperty = "";
	/** The java.sql.Types code. */
	public int typeCode;
	public int scale = -1;
	public int precision = -1;
	public int ordinal;
	public boolean nullable = true;
	public boolean required, readOnly, isKey, internalKey, isNavigation, isEnumeration, pseudoColumn, reflectValue, requiredInSelect;
	public boolean supportsFilter = true, supportsOrderBy = true, supportsSelect = true;
	/** Extra other:* properties of the column. */
	public Hashtable<String, String> otherProps;
	/** The vocabulary annotations of the property the column comes from. */
	public List<TermAnnotation> annotationList;
	// read and set by the property mappers
	public boolean navigable, writable, insertable, updatable, dbGenerated, guidHandled, isAutoIncrement, isUnique;
	public String navigationTarget, navigationKey, catalogName, resourcePath, tableAlias;

	/** Whether the column is flagged other:IsTimeCheckColumn. */
	public boolean isTimeCheck() {
		return otherProps != null && StringUtils.toBoolean(otherProps.get("other:IsTimeCheckColumn"), false);
	}
}
