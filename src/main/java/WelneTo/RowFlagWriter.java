/*
 * Result handler that can also receive boolean flags for a row range.
 */
package WelneTo;

public interface RowFlagWriter extends ResultHandler {
	public void setRowFlags(int start, int end, boolean[] flags);
}
