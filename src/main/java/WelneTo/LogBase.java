package WelneTo;

/** What the log outputs (LogSink) and the row and source interfaces beside them have in common: a type to hold them by. */
public interface LogBase {
}
