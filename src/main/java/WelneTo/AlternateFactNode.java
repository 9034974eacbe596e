package WelneTo;

/** The fact node that an alternate factory makes (AlternateNodeFactory with useAlternate). */
public class AlternateFactNode extends DefaultFactNode {
}
