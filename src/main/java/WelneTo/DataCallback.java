/*
 * Callback interface, extending CallbackBase, whose methods all take a name as their first
 * argument; most also take a key, and the rest carry codes, flags, type-code arrays, column, label
 * or value arrays, counts, byte chunks or ranges. onValue, onColumns and onKeys each have two
 * overloads and onRows has three.
 */
package WelneTo;

public interface DataCallback extends CallbackBase
{
    void onValue(String name, int code, String value);

    /**
     * Same as the shorter onValue, with an added detail string.
     */
    void onValue(String name, int code, String value, String detail);

    void onError(String name, int code, String message);

    void onList(String name, String key, String value, String[] items);

    void onColumns(String name, String key, String value, boolean flag, int[] types, String[] columns);

    void onColumns(String name, String key, boolean flag, int[] types, String[] columns);

    void onSchema(String name, String key, String value, boolean flag, String[] columns, String[] labels, int[] types, String[] values);

    void onKeys(String name, String key, boolean flag, int[] types, String[] columns);

    void onIndexes(String name, String key, boolean flag, int[] types, String[] columns);

    void onRows(String name, String key, long count, boolean flag, String[] columns, int[] types, String[] values);

    /**
     * Same as the onRows overload above, without the count.
     */
    void onRows(String name, String key, boolean flag, String[] columns, int[] types, String[] values);

    void onUpdates(String name, String key, boolean flag, String[] columns, int[] types, String[] values);

    void onKeys(String name, String key, String value, boolean flag, int[] types, String[] columns);

    /**
     * Unlike the other onRows overloads, this one also takes first and last flags alongside the
     * count.
     */
    void onRows(String name, String key, long count, boolean first, boolean last, boolean flag, String[] columns, int[] types, String[] values);

    void onParameters(String name, String key, int count, String value, String detail, String[] names, String[] values, boolean[] flags);

    void onStart(String name);

    void onEnd(String name);

    void onFlags(String name, int code, boolean[] flags);

    void onCount(String name, String key, int count);

    /**
     * Carries a chunk of bytes with an int index and a long offset.
     */
    void onData(String name, String key, int index, long offset, byte[] data);

    void onRange(String name, String key, int start, int end, String value);
}
