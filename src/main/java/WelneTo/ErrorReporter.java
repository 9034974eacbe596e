package WelneTo;

public interface ErrorReporter
{
    void report(int level, String message);
    void warn(int context, String message);
    void report(int level, String message, String details);
}
