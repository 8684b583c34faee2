/* Stand-in of the host platform (kd.bos): arguments of a search click in a filter container. */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;
    private final Map<String, List<Object>> currentCommonFilter;

    /** Host side. */
    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent,
            Map<String, List<Object>> currentCommonFilter) {
        this.searchClickEvent = searchClickEvent;
        this.currentCommonFilter = currentCommonFilter;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The common filter column just changed ("FieldName", "Value"); may be null. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    /** The same live values as the search click event's. */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return searchClickEvent.getFilterValues();
    }
}
