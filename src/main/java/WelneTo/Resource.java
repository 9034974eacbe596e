package WelneTo;

/** A resource that a response refers to (an image of a page): its content, written to the response on request. */
public interface Resource {
	Content getContent();

	void write(ResponseContext context) throws RequestException;
}
