/* Stand-in of the host platform (kd.bos): an operation is about to run; cancellable. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRowCollection listSelectedData;
    private boolean cancel;

    /** Host side: source is the operation (a FormOperate). */
    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Host side. */
    public boolean isCancel() {
        return cancel;
    }

    /** The rows selected in a list (empty on other forms). */
    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
