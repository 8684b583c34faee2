package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Base of the bill list plug-ins: the list's entity, its selected bills, the permission item and
 * the values last searched in the common filter columns.
 */
public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {

    private static final String BILL_LIST = "billlistap";
    private static final String PERMISSION_ITEM = "47150e89000000ac";
    private static final String ORG_FIELD = "company.id";
    private static final String FILTER_COLUMN_CACHE = "filterColumn_";

    /**
     * Adds the orgs searched in the company column ("" = unrestricted adds nothing), unless a
     * filter on company.id is already set: one org as "=", several as "in".
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<Object> values = getPageFilterColumnCache(ORG_FIELD);
        List<Long> orgIds = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                if (value != null && !"".equals(value)) {
                    orgIds.add(Long.valueOf(value.toString()));
                }
            }
        }
        if (orgIds.isEmpty()) {
            return;
        }
        for (QFilter filter : e.getQFilters()) {
            if (ORG_FIELD.equals(filter.getProperty())) {
                return;
            }
        }
        e.getQFilters().add(orgIds.size() == 1
                ? new QFilter(ORG_FIELD, "=", orgIds.get(0)) : new QFilter(ORG_FIELD, "in", orgIds));
    }

    /**
     * Caches the values searched in each common filter column for getPageFilterColumnCache.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        if (filterValues == null || filterValues.get("customfilter") == null) {
            return;
        }
        for (Map<String, List<Object>> item : filterValues.get("customfilter")) {
            List<Object> fieldName = item.get("FieldName");
            List<Object> value = item.get("Value");
            if (fieldName != null && !fieldName.isEmpty() && value != null) {
                getPageCache().put(columnCacheKey(fieldName.get(0).toString()), JSON.toJSONString(value));
            }
        }
    }

    /**
     * The values last searched in the common filter column of that field, or null when none was
     * searched; "" stands for unrestricted. A column's display path ("company.name") and its search
     * path ("company.id") name the same column.
     */
    protected List<Object> getPageFilterColumnCache(String fieldName) {
        String json = getPageCache().get(columnCacheKey(fieldName));
        return json == null ? null : JSON.parseArray(json, Object.class);
    }

    private static String columnCacheKey(String fieldName) {
        int dot = fieldName.lastIndexOf('.');
        return FILTER_COLUMN_CACHE + (dot > 0 ? fieldName.substring(0, dot) : fieldName);
    }

    /**
     * The listed bill entity.
     */
    protected String getDataEntityName() {
        return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
    }

    /**
     * The permission item under which the user's authorized orgs are looked up.
     */
    protected String getPermissionItem() {
        return PERMISSION_ITEM;
    }

    /**
     * The id of the first selected bill, or null when nothing is selected.
     */
    protected Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * The ids of the selected bills, in selection order.
     */
    protected List<Long> getSelectedIdList() {
        BillList billList = getView().getControl(BILL_LIST);
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : billList.getSelectedRows()) {
            ids.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
        }
        return ids;
    }
}
