/* Stand-in of the host platform (kd.bos): the filter container of a list (or form), with its common columns. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.host.FormMetadata;

public class FilterContainer extends Control {

    private MainEntityType entityType;
    private final List<FilterColumn> commonFilterColumns;
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    /** Host side: the entity filtered and the common columns. */
    public FilterContainer(String key, IFormView view, MainEntityType entityType,
            List<FilterColumn> commonFilterColumns) {
        super(key, view);
        this.entityType = entityType;
        this.commonFilterColumns = commonFilterColumns;
    }

    /** Binds the container to a bill form (its entity when that form has metadata). */
    public void setBillFormId(String billFormId) {
        FormMetadata metadata = FormMetadata.get(billFormId);
        if (metadata != null) {
            entityType = metadata.getEntityType();
        }
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    /** Host side: the live common columns. */
    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** Host side: a column's selector is about to open; the listeners get the event. */
    public void fireBeforeF7Select(BeforeFilterF7SelectEvent evt) {
        for (BeforeFilterF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
        }
    }
}
