package WelneTo;

/** The kind of an error, as the error builders set it. */
public enum ErrorCategory {
	GENERAL, OAUTH, METADATA, DATA_SOURCE, NOT_FOUND, KEY_NOT_FOUND, STMT
}
