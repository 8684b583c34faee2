/* Stand-in of the host platform (kd.bos): a text field's editor. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {

    private final List<ClickListener> clickListeners = new ArrayList<>();

    /** Host side. */
    public TextEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Host side: the field was clicked; the listeners get an event whose source is this edit. */
    public void fireClick() {
        EventObject evt = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(evt);
        }
    }
}
