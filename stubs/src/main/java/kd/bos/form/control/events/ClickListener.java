/* Stand-in of the host platform (kd.bos): listener of control clicks. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    /** The source of the event is the clicked control. */
    void click(EventObject evt);
}
