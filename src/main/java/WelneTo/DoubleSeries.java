/*
 * Holds its own copy of a double array together with a factor; a null array throws
 * NullPointerException.
 */
package WelneTo;

class DoubleSeries {
	public final double[] values;
	public final double factor;

	public DoubleSeries(double[] a, double factor) {
		if (a == null)
			throw new NullPointerException();
		final double[] tmp = new double[a.length];
		for (int i = 0; i < tmp.length; i++)
			tmp[i] = a[i];
		this.values = tmp;
		this.factor = factor;
	}
}
