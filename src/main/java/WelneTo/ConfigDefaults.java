/*
 * Sets fixed size limits: maximum 256, default 168, minimum 128.
 */
package WelneTo;

public class ConfigDefaults extends BaseConfig
{
	public ConfigDefaults()
	{
		maxSize = 256;
		defaultSize = 168;
		minSize = 128;
	}
}
