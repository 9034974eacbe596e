/*
 * A PublicKeyInfo whose tag is fixed at 4, optionally holding a byte array value.
 */
package WelneTo;

class OctetString extends PublicKeyInfo {
	OctetString() {
		tag = 4;
	}

	OctetString(byte[] value) {
		this();
		this.value = value;
	}
}
