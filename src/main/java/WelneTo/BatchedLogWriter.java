/*
 * Queues log entries as parallel name, value and target lists and writes them to a LogSink as one
 * batch on flush. Every method synchronizes on the lock object supplied by the caller, so other
 * code holding that lock is excluded while entries are queued or written, and flush wakes threads
 * waiting on it.
 */
package WelneTo;

import java.util.Vector;

/**
 * 批量日志写入器
 */
class BatchedLogWriter {
    /**
     * 日志接收器
     */
    private LogSink sink = null;

    /**
     * lock Object
     */
    private Object lock = null;

    /**
     * 预备标志
     */
    private int pendingState = 0;

    /**
     * 预备名称
     */
    private Vector pendingNames = new Vector();

    /**
     * 预备值
     */
    private Vector pendingValues = new Vector();

    /**
     * 预备对象
     */
    private Vector pendingTargets = new Vector();

    /**
     * 构造函数
     */
    BatchedLogWriter(LogSink logsink, Object loclock) {
        super();
        sink = logsink;
        lock = loclock;
    }

    /**
     * flush
     */
    void flush() {
        synchronized (lock) {
            // The state is read and cleared together under the lock; 1 means entries are queued, 0
            // means nothing is pending, and addEntry sets it back to 1.
            int stat = pendingState;
            pendingState = 0;
            switch (stat) {
                case 1:
                    // addEntry fills the three lists together, so index i of each belongs to the
                    // same entry, and entries reach the sink in the order they were added.
                    for (int i = 0; i < pendingValues.size(); i++)
                        sink.write(pendingNames.get(i).toString(), pendingValues.get(i).toString(),
                                pendingTargets.get(i).toString());
                    pendingValues.clear();
                    pendingTargets.clear();
                    pendingNames.clear();
                    break;
                case 0:
                default:
                    break;
            }
            // notifyAll runs even when nothing was pending, so every flush wakes threads waiting
            // on the lock.
            lock.notifyAll();
        }
    }

    /**
     * 是否空
     *
     * @return boolean
     */
    boolean isEmpty() {
        synchronized (lock) {
            return pendingState == 0;
        }
    }

    /**
     * 添加
     *
     * @param name   名
     * @param value  值
     * @param target 对象
     */
    void addEntry(String name, String value, String target) {
        synchronized (lock) {
            pendingState = 1;
            pendingNames.add(name);
            pendingValues.add(value);
            pendingTargets.add(target);
        }
    }
}
