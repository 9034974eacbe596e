package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.util.ASN1Dump;

/** Writes the ASN.1 of a structure to a ProgressLog at level 3. */
final class AsnTrace {
	private AsnTrace() {
	}

	static void dump(ProgressLog log, PublicKeyInfo element, String category) {
		if (log != null && log.getLevel() >= 3 && log.isEnabled()) {
			try {
				log.log(3, ASN1Dump.dumpAsString(PublicKeyInfo.of(element), true), category);
			} catch (IOException e) {
				log.log(3, "Unable to dump: " + EncryptionException.describe(e), category);
			}
		}
	}
}
