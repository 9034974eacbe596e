package WelneTo;

/** The base of the element nodes (XmlNode2): a node may be cloned. */
public abstract class XmlNodeBase implements Cloneable {
}
