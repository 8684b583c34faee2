/* Stand-in of the host platform (kd.bos): a per-page string cache. */
package kd.bos.form;

public interface IPageCache {

    /** The value, null when absent. */
    String get(String key);

    /** Stores the value; null removes the key. */
    void put(String key, String value);

    void remove(String key);
}
