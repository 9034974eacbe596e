package WelneTo;

/** The options of one execution of a statement; a plain run takes none. */
public class ExecContext {
}
