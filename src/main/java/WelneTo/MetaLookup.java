package WelneTo;

import java.util.Hashtable;

/** Looks up and keeps the metadata that the operations of a connection share. */
public class MetaLookup {
	/** Whether the operation's rows are taken: its output item is enabled. */
	public static boolean shouldProcess(DataStore context) {
		return ((ItemAdapter) context.getSchema()).isOutput();
	}

	/** What the connection keeps for its later requests. */
	public static Hashtable<String, Object> getStore(ConnectionManager2 connection) {
		return connection.getMetadataCache();
	}

	public static void store(Hashtable<String, Object> store, String key, Object value) {
		store.put(key, value);
	}
}
