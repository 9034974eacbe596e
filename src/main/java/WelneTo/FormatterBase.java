package WelneTo;

/** A formatter of a value with its text arguments (StringPad). */
public abstract class FormatterBase {
	public abstract String pad(String value, String[] args) throws ODataException;
}
