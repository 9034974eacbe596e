/*
 * Interface for writing values by field name as strings, binary data or text with a value name and
 * content type, or flag sets with options, or by int index.
 */
package WelneTo;

public interface ValueWriter
{
    void writeString(String fieldName, String value);
    void writeBinary(String fieldName, String valueName, String contentType, byte[] data);
    void writeText(String fieldName, String valueName, String contentType, String value);
    void writeInt(int index, String value);
    void writeFlags(String fieldName, String[] options, String value, boolean[] flags);
}
