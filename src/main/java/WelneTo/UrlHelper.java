package WelneTo;

/** The parts of a feed URL: its query options, and the feed without them. */
public class UrlHelper {
	public static String getFeedOptions(ConnectionManager connection, String feedUrl) {
		// With no '?', the options are empty; a null URL also gives "". For example, "a?b=1" gives
		// "b=1".
		return feedUrl == null || feedUrl.indexOf('?') < 0 ? "" : feedUrl.substring(feedUrl.indexOf('?') + 1);
	}

	public static String getFeedSettings(ConnectionManager connection, String feedUrl) {
		// With no '?' or a null URL, the URL is returned as it is; "a?b=1" gives "a".
		return feedUrl == null || feedUrl.indexOf('?') < 0 ? feedUrl : feedUrl.substring(0, feedUrl.indexOf('?'));
	}
}
