/*
 * Limits the bank and cash account choices in a list's filter panel to accounts the current user
 * may use. initialize attaches the F7 listener only outside a ListView, and only when the page
 * cache holds a "formId". filterContainerBeforeF7Select then calls addFilterByAccountBank. That
 * method looks up the user's authorized organizations for the app and bill form. It then filters
 * accounts either by owning organization or by the account ids that those organizations use, which
 * getAcctIdsByUseOrg reads with a direct SQL query.
 */
package kd.tmc.fbp.formplugin.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcFilterContainerPlugin extends AbstractListPlugin {

    public static final String FILTER_CONTAINER = "filtercontainerap";

    /**
     * Bill forms whose account pickers filter by owning organization rather than by
     * use-organization assignment.
     */
    private static final List<String> ACCT_MANAGER_BY_ORG_ENTITYS = Arrays.asList("cas_balanceadjust",
            "bei_elecstatement", "bei_checkdetailcorrect", "bei_elecmatchcheck", "bei_elecbalancestate_acc");

    private static final String FDATAID = "fdataid";
    /**
     * Reads account ids from the account use-organization table. The placeholder list built in
     * getAcctIdsByUseOrg is appended to it.
     */
    private static final String ACCOUNTBANKS_U_WHERE_FUSEORGID_IN = "select fdataid from t_bd_accountbanks_u where fuseorgid in ";
    private static final String DELIMITER = ",";
    private static final String PREFIX = "(";
    private static final String SUFFIX = ")";
    private static final String QUESTION_MARK = "?";
    private static final String FORM_ID = "formId";

    @Override
    public void initialize() {
        // A ListView is not wired here. The form id comes from the page cache, and without it the
        // filter container has no bill form to bind to.
        String formId = this.getPageCache().get(FORM_ID);
        if (!(getView() instanceof ListView) && EmptyUtil.isNoEmpty(formId)) {
            FilterContainer filterContainer = this.getControl(FILTER_CONTAINER);
            filterContainer.setBillFormId(formId);
            filterContainer.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 多组织根据银行账户使用权限过滤
        this.addFilterByAccountBank(args);
    }

    private void addFilterByAccountBank(BeforeFilterF7SelectEvent args) {
        // Only the bank account, account bank and cash account pickers are restricted. Other
        // referenced entities are left unfiltered.
        String refEntityId = args.getRefEntityId();
        if ("bd_accountbanks".equals(refEntityId)
                || "am_accountbank".equals(refEntityId)
                || "cas_accountcash".equals(refEntityId)) {
            String appId = "";
            String billFormId = "";
            // A list takes its app and bill form from the list show parameter. Any other view
            // takes them from the form configuration.
            if (this.getView() instanceof ListView){
                ListShowParameter listParam = (ListShowParameter) this.getView().getFormShowParameter();
                appId = listParam.getAppId();
                billFormId = listParam.getBillFormId();
            }else {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                appId = formShowParameter.getFormConfig().getAppId();
                billFormId = formShowParameter.getFormConfig().getEntityTypeId();
            }
            // The authorization lookup uses a fixed permission item id for every bill form.
            List<Long> authorizedOrgs = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                    appId, billFormId, "47150e89000000ac");
            // When the user has no authorized organizations, no filter is added and the picker is
            // not restricted.
            if (EmptyUtil.isNoEmpty(authorizedOrgs)) {
                Set<Object> orgIds = authorizedOrgs.stream().collect(Collectors.toSet());
                // Cash accounts and the listed bill forms filter on the account's own "org" field.
                // All others go through the use-organization table.
                if (ACCT_MANAGER_BY_ORG_ENTITYS.contains(billFormId) || "cas_accountcash".equals(refEntityId)) {
                    QFilter qFilter = new QFilter("org", "in", orgIds);
                    args.getQfilters().add(qFilter);
                } else {
                    Set<Long> acctIdsByUseOrg = getAcctIdsByUseOrg(orgIds);
                    // If no account is used by any authorized org, the empty id filter offers none.
                    QFilter qFilter = new QFilter("id", "in", acctIdsByUseOrg);
                    args.getQfilters().add(qFilter);
                }
            }
        }
    }

    /**
     * Builds one "?" per organization id, so three ids give "select fdataid ... where fuseorgid in
     * (?,?,?)". The id set supplies the bound parameters, and the matching account ids come back
     * as a set, so duplicates collapse.
     */
    private Set<Long> getAcctIdsByUseOrg(Set<Object> orgIds) {
        StringJoiner stringJoiner = new StringJoiner(DELIMITER, PREFIX, SUFFIX);
        orgIds.forEach(o -> {
            stringJoiner.add(QUESTION_MARK);
        });
        String selectSql = ACCOUNTBANKS_U_WHERE_FUSEORGID_IN + stringJoiner;
        Set<Long> acctIdsByUseOrg = DB.query(DBRouteConst.SYS, selectSql, orgIds.toArray(), rs -> {
            Set<Long> dataIds = new HashSet<>(orgIds.size());
            while (rs.next()) {
                if (EmptyUtil.isNoEmpty(rs) && EmptyUtil.isNoEmpty(rs.getLong(FDATAID))) {
                    dataIds.add(rs.getLong(FDATAID));
                }
            }
            return dataIds;
        });
        return acctIdsByUseOrg;
    }
}
