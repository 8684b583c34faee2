/* Stand-in of the host platform (kd.bos): a forward-only result set of query rows. */
package kd.bos.algo;

public interface DataSet {

    boolean hasNext();

    Row next();

    void close();
}
