package WelneTo;

/** Statistics that can be copied. */
public abstract class StatisticsBase implements Cloneable {
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
