package WelneTo;

/** A value of a URL template's placeholder: {name} takes value. */
public class FilterClause {
	public final String name;
	public final String value;

	public FilterClause(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
