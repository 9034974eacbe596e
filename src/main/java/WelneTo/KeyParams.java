package WelneTo;

/** An RSA public key as the INTEGER contents of its modulus and exponent. */
class KeyParams {
	byte[] modulus;
	byte[] exponent;
}
