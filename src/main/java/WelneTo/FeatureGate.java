package WelneTo;

/**
 * The licence's features. A feature is enabled only by an installed licence; none can be installed here (the licence
 * scripts always refuse), so every licensed feature stays disabled.
 */
public class FeatureGate {
	public static boolean isEnabled(int feature) {
		return false;
	}
}
