/* Stand-in of the host platform (kd.bos): one row of a DataSet. */
package kd.bos.algo;

public interface Row {

    /** The value of a selected field by its select name (dotted names kept), ids as strings. */
    String getString(String field);
}
