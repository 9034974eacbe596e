/*
 * Pads a string to the width given in args[0], using the first character of args[1] or a space; a
 * positive width pads on the right and a negative width pads on the left.
 */
package WelneTo;

public class StringPad extends FormatterBase {

	@Override
	public String pad(String value, String[] args) throws ODataException {

		if (args.length < 1) {
			throw new ODataException(StringUtil.nameOf(this), "You must set at least one parameter.");
		}

		// This is the default padding character, if it is not specified (' ')
		char padChar = ' ';
		if (args.length > 1) {
			padChar = args[1].charAt(0);
		}

		// With width "-5" and value "ab", padCount is 3 and the result is "   ab"; a value at
		// least as long as the width is returned unchanged.
		int totalWidth = StringUtil.parseInt(args[0], 0);
		int absWidth = Math.abs(totalWidth);
		int padCount = 0;

		if (value.length() < absWidth) {
			padCount = absWidth - value.length();
			String padString = "";
			for (int i = 0; i < padCount; i++) {
				padString += padChar;
			}

			if (totalWidth >= 0) {
				return value + padString;
			} else {
				return padString + value;
			}
		} else {
			return value;
		}
	}

}
