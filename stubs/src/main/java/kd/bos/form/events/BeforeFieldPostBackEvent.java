/* Stand-in of the host platform (kd.bos): a value typed by the user is about to reach the model; cancellable. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object value;
    private final int rowIndex;
    private boolean cancel;

    /** Host side: source is the posting control. */
    public BeforeFieldPostBackEvent(Object source, Object value, int rowIndex) {
        super(source);
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Host side. */
    public boolean isCancel() {
        return cancel;
    }
}
