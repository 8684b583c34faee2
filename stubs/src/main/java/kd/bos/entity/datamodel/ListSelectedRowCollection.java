/* Stand-in of the host platform (kd.bos): the rows selected in a list. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    /** Host side. */
    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }
}
