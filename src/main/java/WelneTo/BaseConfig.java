package WelneTo;

/** Sizes of a setting: the least, the default and the most (ConfigDefaults). */
public class BaseConfig {
	public int minSize;
	public int defaultSize;
	public int maxSize;
}
