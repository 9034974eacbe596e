/*
 * Declares a sink for rows, named values, binary chunks and data, headers, footers, properties,
 * flags, entries and cells, with beginWrite as the start call; it extends LogBase.
 */
package WelneTo;

public interface RowWriter extends LogBase {

	void writeRow(int index, String value);
	void writeNamedValue(String name, int index, String value);
	void writeChunk(int index, byte[] data, boolean first, boolean last);
	void writeData(byte[] data, boolean last);
	void writeHeader(int index, String value);
	void writeFooter(int index, String value);
	void writeProperty(String name, String value);
	void beginWrite();
	void writeFlags(String name, boolean[] flags);
	void writeEntry(String first, String second, String third, String fourth, String fifth, boolean flag);
	void writeCell(int column, String value, String data);

}
