package WelneTo;

/** The base of the properties that can be copied (DavProperty). */
public abstract class PropertyBase implements Cloneable {
}
