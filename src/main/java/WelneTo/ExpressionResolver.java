package WelneTo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Resolves [name] references in an expression against the input item of a channel. */
public class ExpressionResolver {
	private static final Pattern REFERENCE = Pattern.compile("\\[([^\\]]+)\\]");

	public static String resolve(OperationChannel channel, String expression) {
		Matcher m = REFERENCE.matcher(expression);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = new ItemAdapter(channel.getInputItem()).getValue(m.group(1).replaceFirst("^_input\\.", ""));
			m.appendReplacement(sb, Matcher.quoteReplacement(StringUtils.valueOf(value)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
