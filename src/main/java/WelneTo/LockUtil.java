package WelneTo;

public class LockUtil {
  /** Wakes the threads waiting on the lock; the caller holds it. */
  public static void signal(Object lock) {
    lock.notifyAll();
  }
}
