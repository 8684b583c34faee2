/* Stand-in of the host platform (kd.bos): comparison operators of QFilter. */
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String like = "like";
}
