/*
 * Receives a string parameter by ordinal, or a number with a scale.
 */
package WelneTo;

public interface ParameterSetter {
	void setStringParameter(int textOrdinal, String value);

	void setIntParameter(long nextNumber, int scale);
}
