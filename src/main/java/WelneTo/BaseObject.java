package WelneTo;

/** Base of the runtime's objects that can be copied. */
public class BaseObject implements Cloneable {
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
