/*
 * Narrows a bill list's records by organization and opens two kinds of logs from it. When the list
 * is opened with the "isopenbyhyperlink" custom parameter set to true, setFilter uses the caller's
 * list filters as they are. Otherwise, when a primary organization field is defined, setFilter
 * caches the organization ids the user picked under "selectedFilterOrgs". If the user picked none
 * and the entity has no main organization, it adds a filter for the user's authorized
 * organizations. beforeShowBill then hands that cached value to any bill opened from the list, so
 * setFilter must have run first.
 */
package kd.tmc.fbp.formplugin.bill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class TmcBaseBillList extends AbstractTmcBillBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // A hyperlink-opened list replaces every filter built so far, including those from
        // super.setFilter, and skips the organization handling below.
        if (isOpenByHyperlink()) {
            // 通过超链接打开列表时，使用传入的过滤条件
            ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            e.setQFilters(qFilters);
            return;
        }

        // 设置了主业务组织字段时
        if (EmptyUtil.isNoEmpty(getPrimaryOrgId())) {
            // The organization cache is written before the loop below can return early, so it
            // stays current even when the user chose organizations explicitly.
            List<QFilter> filters = e.getQFilters();

            // 获取当前选择的组织条件
            initSelectCurrentOrg(filters);

            // 查看过滤条件中是否有组织过滤，如果有则不做权限处理
            for (QFilter filter : filters) {
                // An explicit organization filter already limits the rows, so no authorization
                // filter is added on top of it.
                if (filter.getProperty().equals(getPrimaryOrgId())) {
                    return;
                }
            }
            // 实体未设置主组织时，按照用户授权组织过滤
            String mainOrg = EntityMetadataCache.getDataEntityType(this.getDataEntityName()).getMainOrg();
            // The authorized-organization filter is used only for entities without a main
            // organization.
            if (EmptyUtil.isEmpty(mainOrg)) {
                QFilter filter = initFilterForAuthorizedOrg();
                if (filter != null) {
                    e.setMainOrgQFilter(filter);
                }
            }

        }
    }

    /**
     * Caches the value of the first filter on the primary organization field as a JSON id list.
     * For example, a single Long 1001 becomes [1001], a List value is stored as it stands, and no
     * matching filter (or null or empty input) gives [].
     */
    private void initSelectCurrentOrg(List<QFilter> filters) {
        List<Long> selOrgs = new ArrayList<>();
        if (filters != null && filters.size() > 0) {
            for (QFilter filter : filters) {
                if (filter.getProperty().equals(getPrimaryOrgId())) {
                    if (filter.getValue() instanceof Long) {
                        selOrgs.add((Long) filter.getValue());
                    } else if (filter.getValue() instanceof List) {
                        // The whole list value replaces the ids, which is safe because the loop
                        // stops at the first match.
                        selOrgs = (List<Long>) filter.getValue();
                    }
                    break;
                }
            }
        }
        getPageCache().put("selectedFilterOrgs", JSON.toJSONString(selOrgs));
    }

    /**
     * Sends the organization ids that setFilter last cached to the opened bill form, which uses
     * them to filter its organization control.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 传递参数控制表单中组织控件的过滤
        e.getParameter().getCustomParams().put("selectedFilterOrgs", getPageCache().get("selectedFilterOrgs"));
        super.beforeShowBill(e);
    }

    /**
     * 根据用户授权组织过滤
     *
     */
    private QFilter initFilterForAuthorizedOrg() {
        // Builds a primary-organization "in" filter from the user's authorized bank organizations
        // for the form's app. It returns null when there is no app id, which makes setFilter add
        // nothing.
        Long userPK = Long.valueOf(RequestContext.get().getUserId());
        String appId = getView().getFormShowParameter().getAppId();
        String entityId = getDataEntityName();
        if ("bd_accountbanks".equals(entityId)
                && !"cas".equals(appId) && !"am".equals(appId)) {
            // For the bank account entity, only the "cas" and "am" apps keep their app id. Any
            // other app gets no authorization filter.
            appId = null;
        }
        if (EmptyUtil.isNoEmpty(appId)) {
            List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(userPK, appId, entityId, getPermissionItem());
            return new QFilter(getPrimaryOrgId(), "in", orgIdList);
        }
        return null;
    }

    /**
     * 主业务组织字段
     *
     */
    protected String getPrimaryOrgId() {
        // Subclasses override this to filter by a different organization field. An empty value
        // turns off all organization handling in setFilter.
        return "company.id";
    }

    /**
     * 是否为超链接打开列表
     *
     */
    private boolean isOpenByHyperlink() {
        // A missing parameter counts as false, so only an explicit true switches to hyperlink
        // mode.
        Boolean openByHyperlink = getView().getFormShowParameter().getCustomParam("isopenbyhyperlink");
        if (openByHyperlink != null) {
            return openByHyperlink;
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // The operation-log toolbar button opens the log form for every selected row.
            case "bar_operlog":
                OnlineQueryClick();
                break;
            default:
        }
    }

    // 显示日志操作：打开所选单据的银行日志列表
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The grid control key "billlistap" is fixed, and its entity id is used as the bill type
        // in the bank-log filter below.
        BillList billList = this.getView().getControl("billlistap");
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("showlog".equals(operateKey)) {
            Long selectedId = getSelectedId();
            if (EmptyUtil.isNoEmpty(selectedId)) {
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Only the first selected row's bill number is used, even if more rows are
                // selected.
                ListSelectedRow selectedRow = selectedRows.get(0);
                String billNo = selectedRow.getBillNo();
                ListShowParameter sp = ShowFormHelper.createShowListForm("bei_banklog", false);
                sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                sp.getOpenStyle().setInlineStyleCss(null);
                sp.setFormId("bos_list");
                // Bank-log entries must match both this bill number and this list's entity, so
                // bills of other types that share the number are left out.
                sp.getListFilterParameter().setFilter(new QFilter("entryentity.e_billnumber", "=", billNo).and(new QFilter("entryentity.e_billtype", "=", billList.getEntityId())));
                sp.getCustomParams().put("trackBillNo",billNo);
                this.getView().showForm(sp);
            }
        }
    }

    //操作日志打开
    private void OnlineQueryClick() {

        List<Long> idList = getSelectedIdList();

        showOnLineQueryFrm(idList);

    }

    /**
     * Opens the operation-log form as a modal dialog and passes the selected bill ids as
     * "biz_obj".
     */
    private void showOnLineQueryFrm(List<Long> idList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("tmc_operationlog");
        parameter.getCustomParams().put("biz_obj",idList);
        this.getView().showForm(parameter);
    }

}
