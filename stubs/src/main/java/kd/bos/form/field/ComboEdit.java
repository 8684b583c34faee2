/* Stand-in of the host platform (kd.bos): a combo field's editor. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    private List<ComboItem> comboItems = new ArrayList<>();

    /** Host side. */
    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    /** Replaces the options. */
    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    /** Host side: the options shown. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
