package WelneTo;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the error message out of an OData error response. */
public class ResponseParser {

	/**
	 * The message found at the first of the message paths (comma-separated, "a/b" steps) that the body
	 * holds, or "" when the body holds no error.
	 */
	public static String getErrorMessage(String body, String format, String namespace, String prefix, String codePaths,
			String messagePaths, Object options) {
		if (StringUtils.isEmpty(body)) {
			return "";
		}
		for (String path : StringUtils.split(messagePaths, true, ",", true)) {
			String[] steps = path.split("/");
			if ("XML".equalsIgnoreCase(format) || body.trim().startsWith("<")) {
				Matcher m = Pattern.compile("<(?:\\w+:)?" + steps[steps.length - 1] + "[^>]*>([^<]*)<").matcher(body);
				if (body.contains(steps[0] + ">") && m.find()) {
					return m.group(1);
				}
				continue;
			}
			try {
				JsonElement node = JsonParser.parseString(body);
				for (String step : steps) {
					node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(step) : null;
				}
				if (node != null && node.isJsonPrimitive()) {
					return node.getAsString();
				}
			} catch (RuntimeException notJson) {
				return "";
			}
		}
		return "";
	}
}
