package WelneTo;

/** An item of a select list that is not a plain column: its label names its value in the rows. */
public interface SelectableColumn {
	String getLabel();
}
