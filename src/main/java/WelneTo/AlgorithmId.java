package WelneTo;

/** An EC public key: its named curve and its point. */
class AlgorithmId {
	String curve;
	byte[] publicKey;

	void setCurve(String oid) {
		curve = oid;
	}

	void setPublicKey(byte[] point) {
		publicKey = point;
	}
}
