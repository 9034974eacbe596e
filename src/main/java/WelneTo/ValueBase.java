package WelneTo;

/** A value that can be copied (TextValue). */
public abstract class ValueBase implements Cloneable {
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
