package WelneTo;

/** The base of the node filters (XmlNodeFilter). */
public interface NodeFilterBase {
}
