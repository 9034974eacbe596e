package WelneTo;

import java.util.Date;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.Time;

/** A Time (UTCTime up to 2049, GeneralizedTime after), as a signing time. */
class AttributeValues extends PublicKeyInfo {
	Date time;

	void setCurrentTime() {
		time = new Date();
	}

	@Override
	ASN1Encodable asn1() {
		return new Time(time);
	}
}
