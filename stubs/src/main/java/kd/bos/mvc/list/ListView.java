/* Stand-in of the host platform (kd.bos): a shown list of a bill entity, with its bill list, filter container and list events. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.FormMetadata;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * The list hooks (setFilter, filterContainer*, beforeShowBill) go to every AbstractListPlugin of the
 * view, in order. Its controls are the bill list "billlistap" and the filter container
 * "filtercontainerap" (columns from the bill metadata's "filterColumns").
 */
public class ListView extends FormView {

    public static final String BILL_LIST = "billlistap";

    private final ControlFilters controlFilters = new ControlFilters();
    private boolean searched;

    /** Host side: the list of the bill whose metadata is given. */
    public ListView(ListShowParameter parameter, FormMetadata billMetadata) {
        super(parameter, billMetadata);
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    protected Control createControl(String key) {
        if (BILL_LIST.equals(key)) {
            return new BillList(key, this, entityType().getName());
        } else if (FILTER_CONTAINER.equals(key)) {
            return newFilterContainer(key);
        }
        return null;
    }

    @Override
    protected ListSelectedRowCollection selectedData() {
        BillList billList = getControl(BILL_LIST);
        return billList.getSelectedRows();
    }

    /** Operations on a list only succeed (they store nothing). */
    @Override
    protected OperationResult execute(String type, Map<String, Object> operationParameter) {
        return new OperationResult(true);
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> listPlugins = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins()) {
            if (plugin instanceof AbstractListPlugin) {
                listPlugins.add((AbstractListPlugin) plugin);
            }
        }
        return listPlugins;
    }

    // ---------------------------------------------------------------- host side: the user's actions

    /** Host side: the user selects rows of the list; a row without bill number takes the stored bill's "billno". */
    public void setSelectedRows(ListSelectedRow... rows) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (ListSelectedRow row : rows) {
            String billNo = row.getBillNo();
            if (billNo == null && row.getPrimaryKeyValue() != null) {
                DynamicObject stored = DataStore.load(entityType().getName(), row.getPrimaryKeyValue());
                if (stored != null && stored.containsProperty("billno")) {
                    billNo = stored.getString("billno");
                }
            }
            selected.add(new ListSelectedRow(row.getPrimaryKeyValue(), row.getEntryPrimaryKeyValue(), billNo));
        }
        BillList billList = getControl(BILL_LIST);
        billList.setSelectedRows(selected);
    }

    /** Host side: the list queries its rows with these filters; every list plug-in's setFilter gets the returned event. */
    public SetFilterEvent fireSetFilter(List<QFilter> filters) {
        SetFilterEvent evt = new SetFilterEvent(getControl(BILL_LIST), new ArrayList<>(filters));
        request(() -> {
            for (AbstractListPlugin plugin : listPlugins()) {
                plugin.setFilter(evt);
            }
        });
        return evt;
    }

    /** Host side: the filter container initializes; every list plug-in's filterContainerInit gets the returned args. */
    public FilterContainerInitArgs fireFilterContainerInit() {
        FilterContainer container = getControl(FILTER_CONTAINER);
        FilterContainerInitArgs args = new FilterContainerInitArgs(
                new FilterContainerInitEvent(container, container.getCommonFilterColumns()));
        request(() -> {
            for (AbstractListPlugin plugin : listPlugins()) {
                plugin.filterContainerInit(args);
            }
        });
        return args;
    }

    /**
     * Host side: the user searches, just after changing the column of currentFieldName (null: none). As
     * the platform's filter container does, the search sends every column's current value under its
     * search path ("company.name" -> "company.id"): the value given here, else the one last searched,
     * else the column's default; given values of other fields are sent too ("" = none chosen). The
     * values become the "customfilter" items ("FieldName", "Value"; mutable lists).
     * <p>
     * The search runs as a new request: the filter container is built afresh from the layout, new list
     * plug-ins are created, initialized and listening, filterContainerInit fires, then every list plug-in's
     * filterContainerSearchClick; the "customfilter" values as the plug-ins left them become the control
     * filters.
     */
    public FilterContainerSearchClickArgs fireSearchClick(String currentFieldName, Map<String, List<Object>> values) {
        Map<String, List<Object>> sent = new LinkedHashMap<>();
        FilterContainer shown = getControl(FILTER_CONTAINER);
        for (FilterColumn column : shown.getCommonFilterColumns()) {
            String fieldName = column.getFieldName();
            int dot = fieldName.lastIndexOf('.');
            String searchName = dot > 0 ? fieldName.substring(0, dot) + ".id" : fieldName;
            sent.put(searchName, searched ? controlFilters.getFilter(searchName)
                    : ((CommonFilterColumn) column).getDefaultValues());
        }
        sent.putAll(values);
        List<Map<String, List<Object>>> customFilter = new ArrayList<>();
        Map<String, List<Object>> current = null;
        for (Map.Entry<String, List<Object>> value : sent.entrySet()) {
            Map<String, List<Object>> item = new LinkedHashMap<>();
            item.put("FieldName", new ArrayList<>(Collections.singletonList(value.getKey())));
            item.put("Value", new ArrayList<>(value.getValue()));
            customFilter.add(item);
            if (value.getKey().equals(currentFieldName)) {
                current = item;
            }
        }
        if (currentFieldName != null && current == null) {
            current = new LinkedHashMap<>();
            current.put("FieldName", new ArrayList<>(Collections.singletonList(currentFieldName)));
            current.put("Value", new ArrayList<>());
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", customFilter);
        Map<String, List<Object>> currentCommonFilter = current;
        FilterContainerSearchClickArgs[] args = new FilterContainerSearchClickArgs[1];
        request(() -> {
            newRequest(FILTER_CONTAINER);
            fireFilterContainerInit();
            args[0] = new FilterContainerSearchClickArgs(
                    new SearchClickEvent(getControl(FILTER_CONTAINER), filterValues), currentCommonFilter);
            for (AbstractListPlugin plugin : listPlugins()) {
                plugin.filterContainerSearchClick(args[0]);
            }
        });
        searched = true;
        for (Map<String, List<Object>> item : customFilter) {
            controlFilters.setFilter(String.valueOf(item.get("FieldName").get(0)), item.get("Value"));
        }
        return args[0];
    }

    /**
     * The selector of a filter column: every list plug-in's filterContainerBeforeF7Select, then the
     * listeners registered on the container.
     */
    @Override
    protected void filterF7(BeforeFilterF7SelectEvent evt) {
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerBeforeF7Select(evt);
        }
        super.filterF7(evt);
    }

    /**
     * Host side: the user opens a bill from the list (the first selected row, else a new bill); every list
     * plug-in's beforeShowBill gets the returned event, then the bill is shown.
     */
    public BeforeShowBillFormEvent fireBeforeShowBill() {
        BillList billList = getControl(BILL_LIST);
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(((ListShowParameter) parameter).getBillFormId());
        ListSelectedRowCollection selected = billList.getSelectedRows();
        if (selected.isEmpty()) {
            bill.setStatus(OperationStatus.ADDNEW);
        } else {
            bill.setPkId(selected.get(0).getPrimaryKeyValue());
            bill.setStatus(OperationStatus.EDIT);
        }
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(billList, bill);
        request(() -> {
            for (AbstractListPlugin plugin : listPlugins()) {
                plugin.beforeShowBill(evt);
            }
            showForm(bill);
        });
        return evt;
    }
}
