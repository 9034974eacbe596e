package WelneTo;

/** Asks the operations of a connection to drop what they cached of the service. */
public class SessionResetEvent {
}
