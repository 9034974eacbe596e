package WelneTo;

/** How the connection formats numbers: the flag of the number format, and the text before and after a number. */
class FormatOptions {
	int flag;
	String prefix;
	String suffix;
}
