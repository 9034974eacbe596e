package WelneTo;

import java.util.EnumMap;

/** The values of the provider options. */
public class ProviderConfig {
	private final EnumMap<ProviderOption, Object> values = new EnumMap<ProviderOption, Object>(ProviderOption.class);

	public void set(ProviderOption option, Object value) {
		values.put(option, value);
	}

	public Object get(ProviderOption option) {
		return values.get(option);
	}

	/** The dialect's own clauses of a SELECT, read by the SQL front end; this provider has none. */
	public void handleSelect(Settings scanner, SelectStatement statement) {
	}

	public boolean getBoolean(ProviderOption option, boolean defaultValue) {
		Object value = values.get(option);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}
}
