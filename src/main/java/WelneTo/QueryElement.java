package WelneTo;

/** An item of a parsed statement that can be copied. */
public interface QueryElement {
	Object clone();
}
