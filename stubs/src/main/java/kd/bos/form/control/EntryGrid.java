/* Stand-in of the host platform (kd.bos): the grid of an entry. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    /** Host side. */
    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** The selected row indexes; empty when none. */
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Host side: the user selects rows. */
    public void setSelectRows(int[] rows) {
        this.selectRows = rows.clone();
    }

    /** Host side: a hyperlink cell of this grid was clicked. */
    public void fireHyperLinkClick(HyperLinkClickEvent evt) {
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(evt);
        }
    }
}
