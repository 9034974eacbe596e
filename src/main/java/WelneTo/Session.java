package WelneTo;

/** The connection an expression is evaluated for; a ConnectionManager gives the types of its source. */
public interface Session {
}
