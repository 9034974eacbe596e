/*
 * Holds a string alongside an ArrayUtil buffer set to UTF8 and loaded with that string. getText
 * returns the original string, while length, byte slices and encoded text come from the buffer.
 */
package WelneTo;

public class TextValue extends ValueBase
{
	private String text;
	private ArrayUtil data;
	private String sourceName;
	
	public TextValue()
	{
		this("", "", "");
	}
	
	public TextValue(String text, String refid, String sourceName)
	{
		this.data = new ArrayUtil();
		this.data.setEncoding("UTF8");
		this.text = text;
		this.data.setText(text);
		this.sourceName = sourceName;
	}
	
	public String getText()
	{
		return text;
	}
	
	public String getEncodedText()
	{
		return data.asString();
	}
	
	public byte[] getBytes(int start, int len)
	{
		// The (start, len) pair is turned into the start and end positions that slice takes.
		return data.slice(start, start + len);
	}
	
	public int getLength()
	{
		return data.size();
	}
	
	public String getSourceName()
	{
		return sourceName;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
