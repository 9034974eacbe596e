package WelneTo;

import java.util.HashMap;
import java.util.Map;

/** Keeps the key and padding options (UseOAEP, UsePSS, the OAEP digests and label...), with their defaults. */
class CryptoKeyHelper {
	private static final Map<String, String> DEFAULTS = Map.of("useoaep", "false", "usepss", "false", "requireoaep",
			"false", "requirepss", "false", "oaeprsahashalgorithm", "sha1");
	private final Map<String, String> values = new HashMap<>();
	private String source;

	CryptoKeyHelper(Object properties, Object prefix) {
	}

	/** Where keys are taken from. */
	void setSource(String source) {
		this.source = source;
	}

	String handle(PropertyRequest property) {
		String key = property.getName().toLowerCase();
		if (property.isRead())
			return values.getOrDefault(key, DEFAULTS.getOrDefault(key, ""));
		values.put(key, property.getValue());
		return "";
	}
}
