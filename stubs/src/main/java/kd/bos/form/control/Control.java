/* Stand-in of the host platform (kd.bos): a control of a form, known by its key. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    private final String key;
    protected final IFormView view;

    /** Host side: controls are made by the view. */
    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
