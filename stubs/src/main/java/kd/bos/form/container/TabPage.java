/* Stand-in of the host platform (kd.bos): a page of a tab control. */
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class TabPage extends Control {

    private String message;

    /** Host side. */
    public TabPage(String key, IFormView view) {
        super(key, view);
    }

    /** Hint text on the page header. */
    public void setMessage(String message) {
        this.message = message;
    }

    /** Host side. */
    public String getMessage() {
        return message;
    }
}
