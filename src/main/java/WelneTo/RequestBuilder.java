package WelneTo;

/** An operation that reads its request from the DataStore it runs with: the same contract as Navigable. */
public interface RequestBuilder extends Navigable {
}
