package WelneTo;

/** A format of a cell's text: its code, label, kind and colours (null for none). */
abstract class FormatBase {
	public abstract String getCode();

	public abstract String getLabel();

	public abstract int getType();

	public abstract ColorRef getForeground();

	public abstract ColorRef getBackground();
}
