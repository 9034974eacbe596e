package WelneTo;

/** The MGF1 mask generation algorithm with its digest. */
class DigestParams extends AlgorithmIdentifier {
	AlgorithmIdentifier digest = new AlgorithmIdentifier();

	DigestParams() {
		algorithm.value = "1.2.840.113549.1.1.8";
		parameters = digest;
	}
}
