package WelneTo;

/** A new empty row. */
public class RowFactory {
	public static ConnectionSettings create() {
		return new ItemAdapter(new ItemData());
	}
}
