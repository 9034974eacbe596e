package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** The time-check columns that a column lister hands to the operations after it (TIMECHECKCOLUMNRESOLVER). */
public class TimeCheckResolver {
	public final List<TimeCheckColumn> columns;

	public TimeCheckResolver(ArrayList<TimeCheckColumn> columns) {
		this.columns = columns;
	}
}
