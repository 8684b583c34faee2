/* Stand-in of the host platform (kd.bos): a selector of a filter container column is about to open. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {

    private final String fieldName;
    private String refEntityId;
    private final List<QFilter> qfilters = new ArrayList<>();

    /** Host side. */
    public BeforeFilterF7SelectEvent(String fieldName, String refEntityId) {
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    /** The live filters of the selector. */
    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
