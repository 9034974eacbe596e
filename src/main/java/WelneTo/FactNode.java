package WelneTo;

/** A result node that holds one fact (a value of a row). */
public interface FactNode extends ResultNode {
}
