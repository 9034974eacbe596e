package WelneTo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A parameter of a procedure: the row that sys_procedureparameters lists for it, read by property name. */
public class RoutineParam extends Routine {
	/** The directions in the order of their DatabaseMetaData codes (procedureColumnIn = 1 ...). */
	private static final List<String> DIRECTIONS = Arrays.asList("IN", "INOUT", "RESULT_COLUMN", "OUT", "RETURN");

	public RoutineParam(ItemAdapter row) {
		super(row);
	}

	@Override
	public String getName() {
		return row.getValue("ParameterName");
	}

	public String getDescription() {
		return row.getValue("Description");
	}

	/** The SQL type of the parameter's OData type. */
	public int getTypeCode() {
		return EdmTypes.typeCode(row.getValue("other:odataparamtype"), false);
	}

	public String getSize() {
		return StringUtils.nullToEmpty(row.getValue("Length"));
	}

	public boolean isNullable() {
		return StringUtils.toBoolean(row.getValue("IsNullable"), true);
	}

	public boolean isRequired() {
		return StringUtils.toBoolean(row.getValue("IsRequired"), false);
	}

	/** The names of the row's other:* properties. */
	public List<String> getAnnotationNames() {
		List<String> names = new ArrayList<String>();
		for (String name : row.getNames()) {
			if (name.toLowerCase().startsWith("other:")) {
				names.add(name);
			}
		}
		return names;
	}

	/** The direction as a DatabaseMetaData code: 1 for IN. */
	public int getMode() {
		String direction = StringUtils.nullToEmpty(row.getValue("Direction")).toUpperCase();
		return DIRECTIONS.contains(direction) ? DIRECTIONS.indexOf(direction) + 1 : StringUtils.toInt(direction, 0);
	}
}
