package WelneTo;

/** Connection settings read by key. */
public enum SettingKey {
	/**
	 * The one key of this enum; its name is the key that is read.
	 */
	SupportsNegativePrecisionScale
}
