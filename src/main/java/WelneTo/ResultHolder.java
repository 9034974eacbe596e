package WelneTo;

/** A result that a writer holds while it is written; a holder may be copied (FeedHolder). */
public class ResultHolder implements Cloneable {
}
