package WelneTo;

/** An RSA public key: the modulus and the exponent, as INTEGER contents. */
class PublicKeyPair extends PublicKeyInfo {
	PublicKeyInfo modulus = new PublicKeyInfo();
	PublicKeyInfo exponent = new PublicKeyInfo();
}
