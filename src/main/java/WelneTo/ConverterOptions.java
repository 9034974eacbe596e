package WelneTo;

import java.util.Locale;

/** How values given as text are read: the locale of the connection, and for numbers the text before and after them. */
class ConverterOptions {
	private final Locale locale;
	boolean raw;
	int flag;
	String prefix;
	String suffix;

	ConverterOptions(Locale locale) {
		this.locale = locale;
	}

	Locale getLocale() {
		return locale;
	}

	ConverterOptions newOptions() {
		return new ConverterOptions(locale);
	}

	/** Whether values are written in their raw (ISO) form rather than the locale's. */
	void setRaw(boolean raw) {
		this.raw = raw;
	}

	void setFlag(int flag) {
		this.flag = flag;
	}

	void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
