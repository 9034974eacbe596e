package WelneTo;

/** The types of a connection's source: the least precision and scale that its decimal results get. */
public class TypeRegistry {
	public int minPrecision(int type) {
		return TypeUtil.isPrecisionType(type) ? 3 : 0;
	}

	public int minScale(int type) {
		return TypeUtil.isScaleType(type) ? 2 : 0;
	}

	public TypeInfo createType(int type, Integer length, Integer precision, Integer scale) {
		int[] sizes = TypeUtil.computeSizes(null, type, length, precision, scale, false);
		return new TypeInfo(type, sizes[0], sizes[1], sizes[2]);
	}
}
