/* Stand-in of the host platform (kd.bos): the bill list control of a list view. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private final String entityId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    /** Host side. */
    public BillList(String key, IFormView view, String entityId) {
        super(key, view);
        this.entityId = entityId;
    }

    /** The selected rows (a copy). */
    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selectedRows);
    }

    /** Host side: the user selects rows. */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        this.selectedRows = new ListSelectedRowCollection(rows);
    }

    /** The listed entity. */
    public String getEntityId() {
        return entityId;
    }
}
