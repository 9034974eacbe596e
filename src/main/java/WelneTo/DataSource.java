package WelneTo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The content to sign: a stream that hashes what it delivers, and keeps it when the signature embeds it. */
class DataSource extends DigestInputStream {
	private ByteArrayOutputStream kept;

	DataSource(InputStream in, String hashName) throws NoSuchAlgorithmException {
		super(in, MessageDigest.getInstance(KeyAlgorithms.toJdkName(hashName)));
	}

	void keepContent(boolean keep) {
		kept = keep ? new ByteArrayOutputStream() : null;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (kept != null && n > 0)
			kept.write(b, off, n);
		return n;
	}

	byte[] getContent() {
		return kept == null ? null : kept.toByteArray();
	}

	byte[] getDigest() {
		return getMessageDigest().digest();
	}
}
