package WelneTo;

/** Changes a value on its way (a transfer, or a node's entry). */
public interface ValueTransformer {
	Object transform(Object value, TransferOptions options) throws Exception;
}
