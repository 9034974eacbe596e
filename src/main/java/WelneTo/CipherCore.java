package WelneTo;

import org.bouncycastle.crypto.SkippingStreamCipher;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The ChaCha block function of Bouncy Castle: a 12-byte nonce gives ChaCha20 of RFC 8439, an 8-byte one the original
 * ChaCha with the given rounds. The keystream starts at block counter (blocks of blockSize bytes).
 */
class CipherCore {
	private SkippingStreamCipher engine;

	void init(byte[] iv, byte[] key, long counter, int blockSize, int rounds) throws CryptoException {
		try {
			engine = iv.length == 12 ? new ChaCha7539Engine() : new ChaChaEngine(rounds);
			engine.init(true, new ParametersWithIV(new KeyParameter(key), iv));
			engine.skip(counter * blockSize);
		} catch (IllegalArgumentException e) {
			throw new CryptoException("Unable to set up ChaCha: " + e.getMessage(), e);
		}
	}

	/** Fills state with the next keystream bytes. */
	void update(byte[] state) {
		engine.processBytes(new byte[state.length], 0, state.length, state, 0);
	}
}
