/*
 * Holds seven counters (rows, errors, and updates, inserts, deletes, selects and other statements)
 * plus a mode number. The constructor resets every counter and sets mode to 2, and clone defers to
 * the superclass.
 */
package WelneTo;

public class CounterSet extends StatisticsBase {
  private Counter rowCounter = new Counter();
  private Counter errorCounter = new Counter();

  private Counter updateCounter = new Counter();
  private Counter insertCounter = new Counter();
  private Counter deleteCounter = new Counter();
  private Counter selectCounter = new Counter();
  private Counter otherCounter = new Counter();

  private int mode;

  public CounterSet() {
    this.resetCounters();
    this.mode = 2;
  }

  public int getMode() {
    return mode;
  }
  
  public void setMode(int counterMode) {
    this.mode = counterMode;
  }

  public void resetCounters() {
    rowCounter.reset();
    errorCounter.reset();

    updateCounter.reset();
    insertCounter.reset();
    deleteCounter.reset();
    selectCounter.reset();
    otherCounter.reset();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
