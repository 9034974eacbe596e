/*
 * Marker interface that adds no members to NodeFilterBase.
 */
package WelneTo;

public interface XmlNodeFilter extends NodeFilterBase {
}
