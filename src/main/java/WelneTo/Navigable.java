package WelneTo;

/** An operation of the driver: runs against a DataStore, reading its input and pushing rows. */
public interface Navigable {
	void execute(DataStore context) throws RequestException;

	String getName();
}
