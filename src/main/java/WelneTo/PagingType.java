package WelneTo;

/** The kind of a next-page token: none, an offset and size, a next link, a chain of links, a service token, or a custom one. */
public enum PagingType {
	NULL, LIMIT_OFFSET, NEXT_URL, RABBIT_HOLE, TOKEN, CUSTOM
}
