package WelneTo;

/** The base of the element nodes (XmlElement): a node may be cloned. */
public abstract class XmlNodeBase implements Cloneable {
}
