/* Stand-in of the host platform (kd.bos): a tab page was selected. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String tabKey;

    /** Host side. */
    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    /** Key of the selected page. */
    public String getTabKey() {
        return tabKey;
    }
}
