/*
 * Joins the set name and the chosen parameters into CREATE PROCEDURE text; setParameters must run
 * before build, which loops over the array.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** The definition of a procedure: CREATE PROCEDURE name(IN parameter type, ...), without its result columns. */
public class DefinitionBuilder {
	private String name;
	private RoutineParam[] parameters;

	public void setName(String name) {
		this.name = name;
	}

	public void setParameters(RoutineParam[] parameters) {
		this.parameters = parameters;
	}

	public String build() {
		List<String> list = new ArrayList<String>();
		for (RoutineParam p : parameters) {
			// Only modes 1, 2 and 4 are listed; a parameter id with Direction IN and DataTypeName
			// INTEGER gives "IN id INTEGER".
			if (p.getMode() == 1 || p.getMode() == 2 || p.getMode() == 4) {
				list.add(p.getAttribute("Direction") + " " + p.getName() + " " + p.getAttribute("DataTypeName"));
			}
		}
		// With no listed parameters the text ends in "()".
		return "CREATE PROCEDURE " + name + "(" + String.join(", ", list) + ")";
	}
}
