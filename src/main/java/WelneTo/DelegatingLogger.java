/*
 * Logger that forwards writes, records, events and handler registration to a LogSource given at
 * construction; with a null source every forwarding call does nothing. release hands the source
 * back by its key and drops local listeners, after which hasDelegate reports false.
 */
package WelneTo;

/**
 * 委托日志器
 */
public class DelegatingLogger extends LoggerBase {
    /**
     * delegate委派
     */
    protected LogSource delegate;

    /**
     * 构造函数
     */
    public DelegatingLogger(LogSource logsource, String prefix) {
        super(prefix);

        // The level is copied from the source once; later changes to the source's level are not
        // picked up.
        if (logsource != null) {
            delegate = logsource;
            logLevel = delegate.getLevel();
        }
    }

    /**
     * 注册监听器
     *
     * @param handler 处理程序
     */
    public void registerListener(LogListener handler) {
        if (delegate != null)
            delegate.addListener(handler);
    }

    /**
     * 注册写入器
     *
     * @param handler 处理程序
     */
    public void registerWriter(LogWriter handler) {
        if (delegate != null)
            delegate.addWriter(handler);
    }

    /**
     * writeLine
     *
     * @param txt String
     */
    public void writeLine(String txt) {
        if (delegate != null)
            delegate.writeLine(txt);
    }

    /**
     * writeMessage
     *
     * @param message String
     */
    public void writeMessage(String message) {
        if (delegate != null)
            delegate.writeMessage(message);
    }

    /**
     * recordMessage
     *
     * @param txt String
     */
    @Override
    public void recordMessage(String txt) {
        // Local recording runs before the delegate records, so both see every message.
        super.recordMessage(txt);
        if (delegate != null)
            delegate.record(txt);
    }

    /**
     * recordEvent
     *
     * @param color int
     * @param txt   String
     */
    @Override
    protected void recordEvent(int color, String txt) {
        // Events go only to the delegate; the base handling is not called.
        if (delegate != null)
            delegate.recordEvent(color, txt);
    }

    /**
     * hasDelegate
     *
     * @return boolean
     */
    @Override
    protected boolean hasDelegate() {
        return delegate != null;
    }

    /**
     * applyDefaults
     *
     * @param category category
     * @return LogCategory
     */
    @Override
    protected LogCategory applyDefaults(LogCategory category) {
        LogCategory newcat = super.applyDefaults(category);

        // A category still without a value after the base defaults gets
        // StringUtils.defaultValue().
        if (newcat.getValue() == null)
            newcat = newcat.withValue(StringUtils.defaultValue());

        return newcat;
    }

    /**
     * release
     */
    public void release() {
        if (delegate != null) {
            // Clearing delegate afterwards turns later forwarding calls into no-ops, and a second
            // release skips this block.
            LogSource.release(delegate.getKey());
            delegate = null;
        }

        if (listeners != null)
            listeners.clear();
        listeners = null;
        // The level drops to 0 once released.
        logLevel = 0;
    }
}
