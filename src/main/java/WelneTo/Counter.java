package WelneTo;

/** A count of events (CounterSet). */
public class Counter {
	private long count;

	public void reset() {
		count = 0;
	}
}
