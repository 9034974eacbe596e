package WelneTo;

/** Encoded bytes and the offset where a streamed content goes in. */
class EncodedData {
	final byte[] bytes;
	final int contentOffset;

	EncodedData(byte[] bytes, int contentOffset) {
		this.bytes = bytes;
		this.contentOffset = contentOffset;
	}
}
