package WelneTo;

/** A step of a resolver chain: resolves class names and is told of resolve events. */
public interface ResolverHandler extends FallbackResolver {
	void onResolveEvent(String message, String namespace, String name) throws ODataException;
}
