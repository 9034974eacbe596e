package WelneTo;

/** The properties of a connection, by name without regard to case. */
public interface ConnectionProperties {
	String get(String name);
}
