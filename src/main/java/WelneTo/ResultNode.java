package WelneTo;

/** A node of a result that a factory made. */
public interface ResultNode {
}
