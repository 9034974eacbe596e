package WelneTo;

/** The certificates [0] IMPLICIT SET OF of SignedData. */
class CertificateSet extends ElementSequence {
	CertificateSet() {
		super(0xA0, true);
	}
}
