/* Stand-in of the host platform (kd.bos): a form is about to close. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean checkDataChange = true;

    /** Host side. */
    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /** false suppresses the unsaved-changes prompt. */
    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    /** Host side. */
    public boolean isCheckDataChange() {
        return checkDataChange;
    }
}
