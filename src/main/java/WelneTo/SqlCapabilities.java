package WelneTo;

/** What SQL the service can answer itself; the rest is evaluated by the engine. */
public class SqlCapabilities {
	public static final SqlCapabilities DEFAULT = new SqlCapabilities();
}
