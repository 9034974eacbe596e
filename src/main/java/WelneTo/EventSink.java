package WelneTo;

/** The events of an archive component. */
public interface EventSink {
	/** A volume starts; set skip[0] to pass over it. */
	void beginVolume(int volume, boolean[] skip);

	void endVolume(int volume);

	void progress(long bytesProcessed, int percent);

	void data(byte[] buf, int len, String file, long bytesProcessed);
}
