package WelneTo;

/**
 * Receives errors and warnings. report comes with and without details.
 */
public interface ErrorReporter
{
    void report(int level, String message);
    void warn(int context, String message);
    void report(int level, String message, String details);
    /** An error at a place of an EDI document, with its X12 IK3/IK4 error code (elementCode). */
    void reportErrorWithPosition(int errorCode, String message, int segmentOffset, String segmentId, String elementId,
        String elementCode, String elementName, int elementPosition, int repetitionIndex, int componentPosition);
}
