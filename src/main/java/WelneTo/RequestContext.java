/*
 * Holds a query, its position index, an optional property table, and the key and label that
 * identify one request. When no non-empty key is given, the key comes from a counter shared by all
 * instances and guarded by a static lock, so concurrent constructions get distinct keys until the
 * counter wraps.
 */
package WelneTo;

import java.util.Hashtable;

/**
 * Container for request related state
 */
public class RequestContext {
    private Settings query;
    private final int index;
    private Hashtable<String, Object> properties;
    private String key = "";
    private String label = "";
    /**
     * Lock and counter are static and shared by every instance; the counter holds the next number
     * to hand out.
     */
    private static Object sequenceLock = new Object();
    private static int sequence = 1;

    public RequestContext(Settings query, int index) {
        this.query = query;
        this.index = index;
        key = nextSequence();
    }

    /**
     * A null or empty key falls back to the shared sequence.
     */
    public RequestContext(Settings query, int index, String key) {
        this.query = query;
        this.index = index;
        if(key != null && key.length() > 0) {
            this.key = key;
        } else {
            this.key = nextSequence();
        }
    }

    public RequestContext(Settings query, int index, String key, String label) {
        this.query = query;
        this.index = index;
        this.label = label;
        if(key != null && key.length() > 0) {
            this.key = key;
        } else {
            this.key = nextSequence();
        }
    }

    public Settings getQuery() {
        return query;
    }

    public void setQuery(Settings query) {
        this.query = query;
    }

    public int getIndex() {
        return index;
    }

    public void setProperties(Hashtable<String, Object> properties) {
        this.properties = properties;
    }

    public Hashtable<String, Object> getProperties() {
        return properties;
    }

    /** The request's input item (the "input" property) as settings. */
    public ConnectionSettings getSettings() {
        // setProperties must be called first; with the table unset this throws
        // NullPointerException, and the "input" entry must be an ItemData.
        return new ItemAdapter((ItemData) properties.get("input"));
    }

    /**
     * @return The key for this context. If no key is supplied, then a sequence number is assigned.
     */
    public String getKey() {
        return key;
    }

    /**
     * @return A label that gives more context to this request.
     */
    public String getLabel() {
        return label;
    }



    /**
     * Returns the current value, then advances, cycling through 1..2147483646: at 2147483646 it
     * returns that value and resets, so the next call returns "1".
     */
    private String nextSequence() {
        synchronized (sequenceLock) {
            int current = sequence;
            if(sequence >= 0x7ffffffe) {
                sequence = 0;
            }
            sequence++;
            return current + "";
        }
    }
}
