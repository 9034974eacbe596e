/*
 * Marker interface adding no members beyond those inherited from LogBase.
 */
package WelneTo;

public interface ReadableSource extends LogBase { }
