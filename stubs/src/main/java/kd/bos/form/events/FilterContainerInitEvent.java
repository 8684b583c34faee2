/* Stand-in of the host platform (kd.bos): a filter container is being initialized. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<FilterColumn> commonFilterColumns;

    /** Host side: source is the FilterContainer. */
    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    /** The container's live column list. */
    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
