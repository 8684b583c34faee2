/* Stand-in of the host platform (kd.bos): the filters of a list about to be shown. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    /** The live filter list. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The main list filter. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Host side. */
    public QFilter getFilter() {
        return filter;
    }
}
