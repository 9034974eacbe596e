/*
 * Indexes the given segment schemas by tag so that findSegment can look one up; of two schemas
 * with the same tag the later one wins, and a tag that was not given yields null.
 */
package WelneTo;

import java.util.HashMap;
import java.util.Map;

/** The segments a transaction set (message) may hold. */
public class TransactionSchema {
	private final String type;
	private final Map<String, SegmentSchema> segments = new HashMap<>();

	public TransactionSchema(String type, SegmentSchema... segmentSchemas) {
		this.type = type;
		for (SegmentSchema s : segmentSchemas)
			segments.put(s.getTag(), s);
	}

	public String getType() {
		return type;
	}

	public SegmentSchema findSegment(String tag) {
		return segments.get(tag);
	}
}
