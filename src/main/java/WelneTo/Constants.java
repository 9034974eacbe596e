package WelneTo;

final class Constants {
	/** The OAEP label when none is given: empty. */
	static final byte[] DEFAULT_OAEP_PARAMS = new byte[0];
	/** Only FIPS-approved algorithms; off in this build. */
	static final boolean FIPS_MODE = false;
	static final String LINE_END = "\r\n";
	static final String PART_END = "\r\n";

	private Constants() {
	}
}
