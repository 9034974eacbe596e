package WelneTo;

/** The base of the callbacks that receive a run's results (DataCallback). */
public interface CallbackBase {
}
