package WelneTo;

/**
 * A next-page token as an operation receives it back in rows@next: "CLIENTPAGE=offset:size", an http(s) link,
 * "rabbithole..." links, "CUSTOM:..." or a token of the service.
 */
public class PagingLink {
	private final String token;

	public PagingLink(String token) {
		this.token = token == null ? "" : token;
	}

	public PagingType getType() {
		if (token.isEmpty()) {
			return PagingType.NULL;
		}
		if (token.startsWith("CLIENTPAGE=")) {
			return PagingType.LIMIT_OFFSET;
		}
		if (token.startsWith("rabbithole") || token.startsWith("CUSTOM:rabbithole=")) {
			return PagingType.RABBIT_HOLE;
		}
		if (token.startsWith("CUSTOM:")) {
			return PagingType.CUSTOM;
		}
		return token.matches("(?i)https?://.*") ? PagingType.NEXT_URL : PagingType.TOKEN;
	}

	public int getOffset() {
		return StringUtils.toInt(token.substring(token.indexOf('=') + 1, token.indexOf(':')), 0);
	}

	public int getPageSize() {
		return StringUtils.toInt(token.substring(token.indexOf(':') + 1), 0);
	}

	@Override
	public String toString() {
		return token.startsWith("CUSTOM:rabbithole=") ? token.substring(18) : token;
	}
}
