package WelneTo;

/** What sendRequest gives back: the response and, where read whole, its bytes or text. */
public class ServiceResponse {
	public HttpResponse response;
	public byte[] bytes;
	public String body;
}
