/*
 * Drives the guarantee-contract entry on business bills. It limits the contract picker to audited
 * contracts that match the bill's debtor, creditor and guarantee ways. It keeps each row's
 * guarantee amount and ratio in step with the bill's business amount, and reloads the rows from
 * saved gm_guaranteeuse records when a stored bill is shown. Every field change goes through
 * propertyChanged to a row handler and then to bizPropChanged for bill-level fields, with bill
 * field names resolved through the overridable getBizPropName hooks. Rows already backed by the
 * source bill's guarantee-use records cannot be replaced or deleted. On submit, an over-limit row
 * raises a Yes/No confirm, and Yes re-invokes submit with AFTER_CONFIRM and the operation
 * variables saved in the page cache.
 */
package kd.tmc.fbp.formplugin.common.guaranteeuse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.GuaUseStatusEnum;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.helper.GuaranteeEntryHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务单据担保信息分录插件
 */
public class GuaranteeUseBizEntryPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Callback id that links the over-amount confirm box opened in verifyGuaranteeContractAmt to
     * its handling in confirmCallBack; any other callback id is ignored there.
     */
    public static final String CONFIRM_GUARANTEE_AMOUNT = "confirm_guarantee_amount";

    // 超额确认后重新提交的标记
    public static final String AFTER_CONFIRM = "afterConfirm";

    /**
     * Key of the guarantee-contract entry. It is used for the hyperlink listener, row reads and
     * writes, the delete guard, clearing the entry and batch filling it.
     */
    public static final String ENTRY_GUARANTEE_CONTRACT = "entry_gcontract";

    // 查询担保占用的字段
    protected final String[] GUARANTEE_USE_PROPS = new String[]{"gcomment", "gcontract", "gamount", "gcontract.amount",
            "gcontract.currency", "gratio", "gexchrate", "gsrcbillid", "gsrcbilltype", "gdebtbalance", "gsrcbillbizamount",
            "gcreditortype", "gcreditor","gcreditortext"};

    /**
     * Maps some guarantee-way codes to the text that the contract's guaranteeway field is matched
     * against with LIKE, and convertGuaranteeWay passes any code not in the map through unchanged.
     * For example, a stored value "2,4" becomes the search terms "ensure" and "mortgage".
     */
    private static Map<String, String> guaranteeWayMap = new HashMap<>(8);

    static {
        guaranteeWayMap.put("2", "ensure");
        guaranteeWayMap.put("3", "ensuamt");
        guaranteeWayMap.put("4", "mortgage");
        guaranteeWayMap.put("5", "pledge");
    }

    /**
     * Form ids whose guarantee-way drop-down stores character values; propertyChanged checks
     * membership in this list or the numeric one to choose which "select all" expansion runs, and
     * forms in neither list get no expansion.
     */
    private static final List<String> charGuaranteeDropDownList;
    private static final List<String> numberGuaranteeDropDownList;

    static {
        // Both lists are filled once when the class loads and are only read afterwards, by
        // propertyChanged.
        numberGuaranteeDropDownList = new ArrayList<>(11);
        // 单据对应的类型为下拉且为数值类型
        numberGuaranteeDropDownList.add("cfm_loancontract_bl_l");
        numberGuaranteeDropDownList.add("cfm_loancontract_ic_l");
        numberGuaranteeDropDownList.add("cfm_loanbill_bond");
        numberGuaranteeDropDownList.add("cim_invest_contract");
        numberGuaranteeDropDownList.add("cfm_loan_apply");
        numberGuaranteeDropDownList.add("ifm_loancontractbill");
        numberGuaranteeDropDownList.add("lc_lettercredit");
        numberGuaranteeDropDownList.add("lc_lettercredit_change");
        numberGuaranteeDropDownList.add("lc_bizapply");
        charGuaranteeDropDownList = new ArrayList<>(3);
        //单据对应的类型为下拉且字符类型
        charGuaranteeDropDownList.add("gm_letterofguaapply");
        charGuaranteeDropDownList.add("gm_letterofguarantee");
        charGuaranteeDropDownList.add("cfm_creditlimit");
        charGuaranteeDropDownList.add("creditm_limit_framework");
    }

    /**
     * Both controls are null-checked because the plugin can be attached to forms that lack the
     * entry grid or the gcontract field; the grid listener opens the contract on a hyperlink click
     * and the F7 listener builds the picker filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 担保合同分录
        EntryGrid gContractGrid = this.getControl(ENTRY_GUARANTEE_CONTRACT);
        if (gContractGrid != null) {
            gContractGrid.addHyperClickListener(this);
        }
        BasedataEdit gContract = this.getView().getControl("gcontract");
        if (gContract != null) {
            gContract.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Builds one filter from audited status, debtor, creditor, guarantee way, already used
     * contracts and the credit-guarantee flag. Each addQFilter_ helper cancels the event and shows
     * a tip when its bill field is empty, and the short-circuit order checks debtor before
     * creditor before guarantee way, so the user sees one missing field at a time.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (!key.equals("gcontract")) {
            return;
        }
        QFilter gQF = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        // 过滤被担保方、债权人
        if (!this.addQFilter_debtor(evt, gQF) || !this.addQFilter_creditor(evt, gQF)) {
            return;
        }
        // 过滤保证方式
        if (!this.addQFilter_guaranteeWay(evt, gQF)) {
            return;
        }

        // Contracts already chosen on other rows are excluded, but the current row's own contract
        // is kept so that reopening the picker on a filled row still lists it. Example: if the
        // rows hold contracts 10 and 20 and the current row holds 20, the filter becomes id not in
        // [10].
        DynamicObjectCollection gcs = this.getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT);
        int currIdx = this.getModel().getEntryCurrentRowIndex(ENTRY_GUARANTEE_CONTRACT);
        DynamicObject gCon = (DynamicObject) this.getModel().getValue("gcontract", currIdx);
        if (EmptyUtil.isNoEmpty(gcs)) {
            List<Long> gcIds = new ArrayList<>(gcs.size());
            for (DynamicObject gc : gcs) {
                DynamicObject contract = gc.getDynamicObject("gcontract");
                if (contract != null && (gCon == null || gCon.getLong("id") != contract.getLong("id"))) {
                    gcIds.add(contract.getLong("id"));
                }
            }
            if (EmptyUtil.isNoEmpty(gcIds)) {
                gQF.and(new QFilter("id", QCP.not_in, gcIds));
            }
        }

        // 额度单据只选授信担保品种的合同，其他单据只选非授信担保品种的合同
        String entityName = TmcBusinessBaseHelper.getBillFormId(getModel().getDataEntity().getDataEntityType().getName());
        boolean isLimitBill = "cfm_creditlimit".equals(entityName);
        // The flag is compared with a boolean, so credit-limit bills see only contracts whose
        // variety is a credit guarantee and every other bill sees only those whose variety is not.
        gQF.and("guaranteevarieties.creditguarantee", QCP.equals,isLimitBill);

        // The filter is appended to the list's existing filters rather than replacing them, and
        // preselecting the current contract lets the list open positioned on it.
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        // 定位当前已选的合同
        if (gCon != null) {
            showParam.setSelectedRow(gCon.getPkValue());
        }
        showParam.getListFilterParameter().getQFilters().add(gQF);
    }

    /**
     * Reads the bill's comma-separated guarantee ways either directly or, when the property name
     * is a dotted "parent.child" path, from the child field of the parent object. It then ANDs
     * into gQF an OR of LIKE matches on the contract's guaranteeway. Example: "2,5" yields
     * guaranteeway like %ensure% or guaranteeway like %pledge%.
     */
    private boolean addQFilter_guaranteeWay(BeforeF7SelectEvent evt, QFilter gQF) {
        String gWayPropName = this.getGuaranteeWayProp();
        String gWays = null;
        // With a dotted name such as "a.b", the value of a is read as a DynamicObject and its b
        // string is taken; a null parent leaves gWays null, which falls into the "select guarantee
        // way first" tip.
        if (gWayPropName.indexOf('.') > 0) {
            String[] gWayProps = gWayPropName.split("\\.");
            String gWayParent = gWayProps[0];
            String gWayProp = gWayProps[1];
            DynamicObject gWayPDO = (DynamicObject) this.getModel().getValue(gWayParent);
            if (gWayPDO != null) {
                gWays = gWayPDO.getString(gWayProp);
            }
        } else {
            gWays = (String) this.getModel().getValue(gWayPropName);
        }

        // Commas are removed before the emptiness test, so values like "," or ",," count as no
        // guarantee way selected.
        if (gWays == null || EmptyUtil.isEmpty(gWays.replaceAll(",", ""))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择担保方式。", "GuaranteeUseBizEntryPlugin_1", "tmc-fbp-formplugin"));
            evt.setCancel(true);
            return false;
        }
        String[] gWaysArr = gWays.split(",");
        gWaysArr = convertGuaranteeWay(gWaysArr);
        // The seed condition 1 = 2 never matches, so the OR chain matches exactly the contracts
        // hit by one of the LIKE terms, and empty pieces from doubled commas add no term.
        QFilter gWayQF = new QFilter("1", QCP.equals, 2);
        for (String gWay : gWaysArr) {
            if (EmptyUtil.isNoEmpty(gWay)) {
                gWayQF.or(new QFilter("guaranteeway", QCP.like, "%" + gWay + "%"));
            }
        }
        gQF.and(gWayQF);
        return true;
    }

    /**
     * Returns true without filtering when the bill has no creditor field. For the two
     * loan-contract forms with creditor type OTHER, it matches the contract's creditortext against
     * the bill's textcreditor. Otherwise it needs either the creditor basedata or a non-empty
     * creditor id, and it filters by creditor, widening to a whole bank category when the
     * financial institution's type is "0".
     */
    private boolean addQFilter_creditor(BeforeF7SelectEvent evt, QFilter gQF) {
        String creditorPropName = this.getBizPropName("creditor");
        if (creditorPropName == null) {
            return true;
        }
        if (("cfm_loancontract_bl_l".equals(((FormView)this.getView()).getFormId())
                || "cfm_loancontract_ic_l".equals(((FormView)this.getView()).getFormId()))
                && CreditorTypeEnum.OTHER.getValue().equals(this.getModel().getValue("creditortype"))) {
            // 债权人类型为其他时取文本债权人
            String textCreditor = (String) this.getModel().getValue("textcreditor");
            if (EmptyUtil.isEmpty(textCreditor)) {
                // 请先选择“债权人”！
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“%s”。", "GuaranteeUseBizEntryPlugin_13", "tmc-fbp-formplugin"), this.getModel().getProperty(creditorPropName).getDisplayName().getLocaleValue()));
                evt.setCancel(true);
                return false;
            }
            gQF.and("creditortext", QCP.equals, textCreditor);
        } else {
            DynamicObject creditor = (DynamicObject) this.getModel().getValue(creditorPropName);
            String creditorIdPropName = this.getBizPropName("creditorid");
            // The id comes from an optional id property and is 0 when the bill has none, so the
            // emptiness check then depends only on the basedata field.
            long creditorId = creditorIdPropName != null ? (long) this.getModel().getValue(creditorIdPropName) : 0;
            if (EmptyUtil.isEmpty(creditor) && EmptyUtil.isEmpty(creditorId)) {
                // 请先选择“债权人”！
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“%s”。", "GuaranteeUseBizEntryPlugin_13", "tmc-fbp-formplugin"), this.getModel().getProperty(creditorPropName).getDisplayName().getLocaleValue()));
                evt.setCancel(true);
                return false;
            }
            // On cfm_contract_apply with the settlement-center creditor type, only the id property
            // is used and no financial-institution lookup happens.
            if (StringUtils.equals(((FormView)this.getView()).getFormId(), "cfm_contract_apply")
                    && StringUtils.equals(CreditorTypeEnum.SETTLECENTER.getValue(), (String) this.getModel().getValue("creditortype"))) {
                gQF.and("creditor", QCP.equals, creditorId);
            } else {
                // 金融机构类别为0时，按同一银行类别下的金融机构过滤
                Object finOrgId = EmptyUtil.isNoEmpty(creditor) ? creditor.getPkValue() : creditorId;
                QFilter finOrgFilter = new QFilter("id", QCP.equals, finOrgId);
                DynamicObject finOrg = QueryServiceHelper.queryOne("bd_finorginfo", String.join(",", "finorgtype.type", "id", "bank_cate"), finOrgFilter.toArray());
                if (EmptyUtil.isNoEmpty(finOrg) && "0".equals(finOrg.get("finorgtype.type"))) {
                    finOrgFilter = new QFilter("bank_cate.id", QCP.equals, finOrg.getLong("bank_cate"));
                    DynamicObjectCollection finOrgList = QueryServiceHelper.query("bd_finorginfo", "id", finOrgFilter.toArray());
                    Set<Long> finOrgIdSet = finOrgList.stream().map(f -> f.getLong("id")).collect(Collectors.toSet());
                    gQF.and("creditor", QCP.in, finOrgIdSet);
                } else {
                    gQF.and("creditor", QCP.equals, finOrgId);
                }
            }
        }
        return true;
    }

    /**
     * Credit-limit bills skip debtor filtering. On cim_invest_contract and ifm_loancontractbill
     * with debtor type OTHER, textdebtor must match the text on the contract's guaranteed-org
     * entry. Otherwise the debtor basedata or the debtorid value must be present and must appear
     * among the contract's guaranteed orgs.
     */
    private boolean addQFilter_debtor(BeforeF7SelectEvent evt, QFilter gQF) {
        if ("cfm_creditlimit".equals(TmcBusinessBaseHelper.getBillFormId(((FormView)this.getView()).getFormId()))) {
            return true;
        }
        String debtorPropName = this.getGuaranteeOrgProp();
        if (("cim_invest_contract".equals(((FormView)this.getView()).getFormId())
                || "ifm_loancontractbill".equals(((FormView)this.getView()).getFormId()))
                && CreditorTypeEnum.OTHER.getValue().equals(this.getModel().getValue("debtortype"))) {
            // 被担保方类型为其他时取文本被担保方
            String textDebtor = (String) this.getModel().getValue("textdebtor");
            if (EmptyUtil.isEmpty(textDebtor)) {
                // 请先选择“被担保方”！
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“%s”。","GuaranteeUseBizEntryPlugin_13", "tmc-fbp-formplugin"), this.getModel().getProperty(debtorPropName).getDisplayName().getLocaleValue()));
                evt.setCancel(true);
                return false;
            }
            gQF.and("entry_guaranteedorg.b_guaranteedorgtext", QCP.equals, textDebtor);
        } else {
            DynamicObject debtor = (DynamicObject) this.getModel().getValue(debtorPropName);
            String debtorIdPropName = this.getBizPropName("debtorid");
            long debtorId = debtorIdPropName != null ? (long) this.getModel().getValue(debtorIdPropName) : 0;
            if (EmptyUtil.isEmpty(debtor) && EmptyUtil.isEmpty(debtorId)) {
                // 请先选择“被担保方”！
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“%s”。","GuaranteeUseBizEntryPlugin_13", "tmc-fbp-formplugin"), this.getModel().getProperty(debtorPropName).getDisplayName().getLocaleValue()));
                evt.setCancel(true);
                return false;
            }
            // The basedata pk is preferred; the id property is used only when the debtor basedata
            // is null.
            gQF.and("entry_guaranteedorg.b_guaranteedorg", QCP.in, debtor != null ? debtor.getPkValue() : debtorId);
        }
        return true;
    }

    /**
     * Keeps the input's order and length, replacing only codes found in guaranteeWayMap, so bills
     * that already store text ways pass through unchanged.
     */
    protected String[] convertGuaranteeWay(String[] gWaysArr) {
        List<String> gWays = new ArrayList<>(gWaysArr.length);
        for (String w : gWaysArr) {
            String gw = guaranteeWayMap.get(w);
            if (gw != null) {
                gWays.add(gw);
            } else {
                gWays.add(w);
            }
        }
        return gWays.toArray(new String[0]);
    }

    /**
     * 获取业务字段的完整属性名，子类可重写
     */
    protected String getBizPropName(String prop) {
        if ("bizamount".equals(prop)) {
            if ("ifm_bizdealbill_fin".equals(((FormView)this.getView()).getFormId())) {
                return "amount";
            } else if ("ifm_bizdealbill_loan".equals(((FormView)this.getView()).getFormId())) {
                return "drawamount";
            }
        }
        String entityName = this.getModel().getDataEntityType().getName();
        return GuaranteeUseHelper.getBizPropName(entityName, prop);
    }

    /**
     * 获取被担保组织属性全名
     */
    protected String getGuaranteeOrgProp() {
        // Overriding this changes the debtor field used by the picker filter, exchange-rate
        // lookups, entry clearing and the submit availability check all at once.
        return this.getBizPropName("debtor");
    }

    /**
     * 获取担保方式属性全名
     */
    protected String getGuaranteeWayProp() {
        // The returned name may be a dotted "parent.child" path; addQFilter_guaranteeWay reads
        // through it and checkDependentFields keeps only the parent part.
        return this.getBizPropName("bizguaranteeway");
    }

    /**
     * 获取业务金额属性全名
     */
    protected String getBizAmountProp() {
        // The value behind this name is cast to BigDecimal wherever ratios and amounts are
        // recalculated, and a change to it triggers proportional amount recalculation in
        // bizPropChanged.
        return this.getBizPropName("bizamount");
    }

    /**
     * 获取业务币别属性全名
     */
    protected String getBizCurrencyProp() {
        // A change to this field refreshes every row's exchange rate, and its amtprecision sets
        // the rounding scale of recalculated guarantee amounts.
        return this.getBizPropName("bizcurrency");
    }

    /**
     * Dispatches on the changed field, reading only the first change-set entry. Row handlers write
     * the opposite field with setValWithoutPropChgEvt, so an amount edit that recomputes the ratio
     * does not bounce back into recomputing the amount. The break statements leave only the
     * switch, so bizPropChanged runs for every change, including row fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (propertyName) {
            // A contract that the source bill already uses cannot be replaced. The old value is
            // put back without a change event, and the break skips loading data for the new
            // contract.
            case "gcontract":
                // A contract that the source bill already uses cannot be replaced. The old value
                // is put back without a change event, and the break skips loading data for the new contract.
                if (EmptyUtil.isNoEmpty(oldValue)) {
                    String gContractBillNo = filterOriginalGContract(Collections.singletonList(((DynamicObject) oldValue).getLong("id")));
                    if (EmptyUtil.isNoEmpty(gContractBillNo)) {
                        this.getView().showTipNotification(ResManager.loadResFormat("原担保合同【%s】不能修改。","GuaranteeUseBizEntryPlugin_15", "tmc-fbp-formplugin",gContractBillNo));
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gcontract", oldValue, rowIndex);
                        break;
                    }
                }
                this.gContractChgEvt(rowIndex, newValue);
                break;
            // Each handler is named for the field it writes: gRatioChgEvt turns the new amount
            // into a ratio, and gAmountChgEvt turns the new ratio into an amount.
            case "gamount":
                this.gRatioChgEvt(rowIndex, newValue);
                break;
            case "gratio":
                this.gAmountChgEvt(rowIndex, newValue);
                break;
            // setValue here fires a normal change event, so the gratio case runs next and
            // gAmountChgEvt sets the row amount to business amount × 0 / 100 = 0 as well.
            case "gstatus":
                if (GuaUseStatusEnum.RELIEVED.getValue().equals(newValue)) {
                    this.getModel().setValue("gratio", BigDecimal.ZERO, rowIndex);
                }
                break;
            // The three guarantee-way field names share one handler; the form id decides between
            // the numeric and the character "select all" check.
            case "guaranteeway":
            case "guarantee":
            case "guartype":
                String formId = ((FormView)this.getView()).getFormId();
                if (numberGuaranteeDropDownList.contains(formId)) {
                    this.dealNoGuaranteeOnNumber(newValue, oldValue, propertyName);
                } else if (charGuaranteeDropDownList.contains(formId)) {
                    this.dealNoGuaranteeOnChar(newValue, oldValue, propertyName);
                }
                break;
        }
        this.bizPropChanged(e);
    }

    /**
     * Sets the row ratio to 100 × new amount / business amount at scale 10. An empty amount sets
     * the ratio to 0, a row without a contract is left alone, and a zero business amount sets the
     * ratio to 0 before any division. When the relevant rows' amounts sum exactly to the business
     * amount, their ratios are rewritten so that they total 100. Example: business amount 300 with
     * rows 100 and 200 gives 33.3333333333, and the last row gets 100 − 33.3333333333 =
     * 66.6666666667.
     */
    private void gRatioChgEvt(int rowIndex, Object newValue) {
        if (EmptyUtil.isEmpty(newValue)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gratio", 0, rowIndex);
            return;
        }
        Object gContract = this.getModel().getValue("gcontract", rowIndex);
        if (EmptyUtil.isEmpty(gContract)) {
            return;
        }

        BigDecimal bizAmount = (BigDecimal) this.getModel().getValue(this.getBizAmountProp());
        String entityName = this.getModel().getDataEntityType().getName();
        // 多债权人时按当前行债权人取业务金额并过滤分录
        DynamicObjectCollection gcs = this.getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT);
        // By default every row takes part; for multi-creditor bills only rows with the same
        // creditor type and creditor as the edited row are kept.
        List<DynamicObject> gcsList = gcs.stream().collect(Collectors.toList());
        if (GuaranteeUseHelper.getMultiCreditorFlag(entityName)) {
            String curCreditorType = (String) this.getModel().getValue("gcreditortype",rowIndex);
            Long curCreditor = (Long) this.getModel().getValue("gcreditor",rowIndex);
            if (EmptyUtil.isNoEmpty(curCreditorType) && curCreditor != null) {
                // The per-creditor business amount is looked up by the creditor type string joined
                // with the creditor id; when no key matches, the bill's own business amount is
                // kept.
                Map<String, BigDecimal> bizAmountMap = GuaranteeUseHelper.getBankSyncMap(this.getModel().getDataEntityType().getName(), this.getModel());
                bizAmount = bizAmountMap.containsKey(curCreditorType + curCreditor) ? bizAmountMap.get(curCreditorType + curCreditor) : bizAmount;
                // 更新过滤后的集合
                gcsList = new ArrayList<>(gcs.size());
                for (DynamicObject gc : gcs) {
                    String creditorType = gc.getString("gcreditortype");
                    Long creditor = gc.getLong("gcreditor");
                    if (EmptyUtil.isNoEmpty(creditorType) && creditor != null && curCreditorType.equals(creditorType) && curCreditor.equals(creditor)) {
                        gcsList.add(gc);
                    }
                }
            }
        }
        // This early return avoids dividing by a zero business amount below.
        if (bizAmount.compareTo(BigDecimal.ZERO) == 0) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gratio", 0, rowIndex);
            return;
        }
        BigDecimal sumAmount = gcsList.stream().map(g -> g.getBigDecimal("gamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal sumRatio = BigDecimal.ZERO;
        Map<Long, BigDecimal> gRatioMap = new HashMap<>(gcsList.size());
        // 贷款合同同步提款且关联了授信额度时，非授信担保行按业务金额计算
        boolean extTailDiff = Arrays.asList("cfm_loancontractbill", "ifm_loancontractbill").contains(entityName)
                && (boolean) this.getModel().getValue("issyncdraw") && EmptyUtil.isNoEmpty(this.getModel().getProperty("synccreditlimit")) && EmptyUtil.isNoEmpty(this.getModel().getValue("synccreditlimit"));
        // Computes a ratio for each kept row into gRatioMap, keyed by contract id, which works
        // because the picker never offers a contract already used on another row.
        for (int i = 0; i < gcsList.size(); i++) {
            DynamicObject gContractDo = gcsList.get(i).getDynamicObject("gcontract");
            if (EmptyUtil.isEmpty(gContractDo)) {
                continue;
            }

            // 非授信担保的行按原业务金额计算比例
            boolean gCreditGuarantee = gcsList.get(i).getBoolean("gcreditguarantee");
            // When extTailDiff holds, rows that are not credit guarantees divide by the bill's own
            // business amount instead of the per-creditor amount.
            BigDecimal changeBizAmount = extTailDiff && !gCreditGuarantee ? (BigDecimal) this.getModel().getValue(this.getBizAmountProp()):bizAmount;
            BigDecimal gRatio;
            // Only the last kept row takes the remainder, and only when the amounts sum exactly to
            // the business amount. If that last row has no contract, it is skipped and no row
            // receives a remainder.
            if (sumAmount.compareTo(bizAmount) == 0 && i == gcsList.size() - 1) {
                gRatio = Constants.ONE_HUNDRED.subtract(sumRatio);
            } else {
                gRatio = Constants.ONE_HUNDRED.multiply(gcsList.get(i).getBigDecimal("gamount")).divide(changeBizAmount, 10, RoundingMode.HALF_UP);
                sumRatio = sumRatio.add(gRatio);
            }
            gRatioMap.put(gContractDo.getLong("id"), gRatio);
        }
        // The edited row's divisor follows the same credit-guarantee rule as in the loop.
        bizAmount = extTailDiff && !(boolean) this.getModel().getValue("gcreditguarantee",rowIndex) ? (BigDecimal) this.getModel().getValue(this.getBizAmountProp()) : bizAmount;

        // The edited row is always written at scale 10; if the amounts add up exactly, the loop
        // below may overwrite it with its remainder-adjusted value.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gratio",
                    Constants.ONE_HUNDRED.multiply((BigDecimal) newValue).divide(bizAmount, 10, RoundingMode.HALF_UP), rowIndex);

            // The sum is compared with the divisor of the edited row. An excess only shows a tip;
            // an exact match pushes the precomputed ratios to the grid.
            if (sumAmount.compareTo(bizAmount) > 0) {
                //担保金额之和大于业务金额。
                this.getView().showTipNotification(ResManager.loadKDString("担保金额之和大于业务金额。", "GuaranteeUseBizEntryPlugin_14", "tmc-fbp-formplugin"));
            } else if (sumAmount.compareTo(bizAmount) == 0) {
                // Iterates the full entry so that i is the real grid row index. For multi-creditor
                // bills, only rows of the edited row's creditor are written and the rest keep
                // their ratios.
                for (int i = 0; i < gcs.size(); i++) {
                    DynamicObject gc = gcs.get(i);
                    DynamicObject gContractDo = gc.getDynamicObject("gcontract");
                    if (EmptyUtil.isEmpty(gContractDo)) {
                        continue;
                    }
                    if (GuaranteeUseHelper.getMultiCreditorFlag(entityName)) {
                        String curCreditorType = (String) this.getModel().getValue("gcreditortype",rowIndex);
                        Long curCreditor = (Long) this.getModel().getValue("gcreditor",rowIndex);
                        String creditorType = gc.getString("gcreditortype");
                        Long creditor = gc.getLong("gcreditor");
                        if(EmptyUtil.isNoEmpty(curCreditorType) && curCreditor != null && EmptyUtil.isNoEmpty(creditorType) && creditor != null &&  curCreditorType.equals(creditorType) && curCreditor.equals(creditor)){
                            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gratio", gRatioMap.get(gContractDo.getLong("id")), i);
                        }
                    }else{
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gratio", gRatioMap.get(gContractDo.getLong("id")), i);
                    }
                }
            }
    }

    // 获取业务币别的金额精度，未选币别时默认为6
    private int getBaseCurrencyScale() {
        String bizCcyProp = this.getBizCurrencyProp();
        DynamicObject baseCurrencyDo = (DynamicObject) this.getModel().getValue(bizCcyProp);
        return EmptyUtil.isNoEmpty(baseCurrencyDo) ? baseCurrencyDo.getInt("amtprecision") : 6;
    }

    /**
     * When the helper finds that the "all" option was chosen between the old and new values, the
     * field is replaced with the full list of ways without firing a new change event, so this
     * handler does not run again.
     */
    private void dealNoGuaranteeOnChar(Object newValue, Object oldValue, String propertyName) {
        if (GuaranteeWayEnum.isAllValueSelect((String) newValue, (String) oldValue)) {
            // 选中全部时填充全部担保方式
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propertyName, GuaranteeWayEnum.genAllGuaranteeWayValues());
        }
    }

    /**
     * Same as the character variant, but for forms whose drop-down stores numeric values.
     */
    private void dealNoGuaranteeOnNumber(Object newValue, Object oldValue, String propertyName) {
        if (GuaranteeWayEnum.isAllNumValueSelect((String) newValue, (String) oldValue)) {
            // 选中全部时填充全部担保方式
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propertyName, GuaranteeWayEnum.genAllGuaranteeWayNumValues());
        }
    }

    /**
     * Runs before a client edit reaches the model. A blank ratio on a row whose status is
     * guaranteeing is rejected. A status edit is rejected when the row has no contract, or when
     * the source bill (letter of guarantee or loan contract) has no guarantee-use record for that
     * contract. After each rejection, updateView pushes the model value back so the cancelled
     * input does not stay on screen.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        // The gstatus property check keeps forms without a status field from reaching getValue on
        // a missing property.
        if ("gratio".equals(source.getKey()) && e.getValue() == null && this.getModel().getProperty("gstatus") != null && GuaUseStatusEnum.GUARANTEEING.getValue().equals(this.getModel().getValue("gstatus"))) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("“担保比例(%)”不能为空。", "GuaranteeUseBizEntryPlugin_16", "tmc-fbp-formplugin"));
            this.getView().updateView("gratio", e.getRowIndex());
        } else if ("gstatus".equals(source.getKey())) {
            DynamicObject gContractF7 = (DynamicObject) this.getModel().getValue("gcontract", e.getRowIndex());
            if (gContractF7 == null) {
                // 请先选择“担保合同编号”
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“担保合同编号”。", "GuaranteeUseBizEntryPlugin_11", "tmc-fbp-formplugin"));
                this.getView().updateView("gstatus", e.getRowIndex());
                return;
            }
            // Only these two entity types have a source bill for this check; on other forms the
            // status edit passes once a contract is present.
            DynamicObject sourceBill = null;
            if ("gm_letterofguaapply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                sourceBill = (DynamicObject) this.getModel().getValue("letterofguarantee");
            } else if ("cfm_contract_apply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                sourceBill = (DynamicObject) this.getModel().getValue("loancontractbill");
            }
            if (sourceBill == null) {
                return;
            }
            // Both the source bill id and the contract must match; finding no record marks the row
            // as newly added on this bill.
            QFilter filter = new QFilter("gsrcbillid", QCP.equals, sourceBill.getPkValue()).and("gcontract", QCP.equals, gContractF7.getPkValue());
            DynamicObject[] gcBills = BusinessDataServiceHelper.load("gm_guaranteeuse", "gcontract", new QFilter[]{filter});
            // 说明是新增的，则不能修改gstatus
            if (EmptyUtil.isEmpty(gcBills)) {
                // 新增的担保的“担保状态”不能修改。
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("新增的担保的“担保状态”不能修改。", "GuaranteeUseBizEntryPlugin_9", "tmc-fbp-formplugin"));
                this.getView().updateView("gstatus", e.getRowIndex());
            }
        }
    }

    /**
     * Blocks deleting guarantee rows whose contract is already recorded against the source bill; a
     * single protected row cancels the whole multi-row delete. The "isDeleteGuaranteeEntry"
     * page-cache flag set to "yes" skips the check entirely.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // 页面缓存标记为yes时跳过校验
        if ("yes".equals(this.getView().getPageCache().get("isDeleteGuaranteeEntry"))) {
            return;
        }
        EntryProp entryProp = e.getEntryProp();
        if (ENTRY_GUARANTEE_CONTRACT.equals(entryProp.getName())) {
            // 选中的担保合同为原担保合同时，不允许删除该条分录
            List<Long> selectedGuaranteeIds = new ArrayList<>(8);
            for (int rowIndex : e.getRowIndexs()) {
                DynamicObject gContractF7 = (DynamicObject) this.getModel().getValue("gcontract", rowIndex);
                if (gContractF7 != null) {
                    selectedGuaranteeIds.add(gContractF7.getLong("id"));
                }
            }
            // Rows without a contract add no id, so deleting only empty rows never hits the
            // source-bill check.
            String gContractBillNos = filterOriginalGContract(selectedGuaranteeIds);
            if (EmptyUtil.isNoEmpty(gContractBillNos)) {
                this.getView().showTipNotification(ResManager.loadResFormat("原担保信息【%s】不能删除。","GuaranteeUseBizEntryPlugin_7", "tmc-fbp-formplugin",gContractBillNos));
                e.setCancel(true);
            }

        }
    }

    // 返回所选合同中属于原担保的合同编号，没有则返回null
    private String filterOriginalGContract(List<Long> guaranteeContractIds) {
        // The source-bill field depends on the entity: letterofguarantee, loancontractbill or
        // lettercredit. Any other entity returns null, so nothing is protected there.
        DynamicObject sourceBill = null;
        if ("gm_letterofguaapply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            sourceBill = (DynamicObject) this.getModel().getValue("letterofguarantee");
        } else if ("ifm_contract_apply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())
                || "cim_contract_apply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            sourceBill = (DynamicObject) this.getModel().getValue("loancontractbill");
        } else if ("lc_bizapply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            sourceBill = (DynamicObject) this.getModel().getValue("lettercredit");
        }
        if (sourceBill == null) {
            return null;
        }
        QFilter idFilter = new QFilter("gsrcbillid", QCP.equals, sourceBill.getPkValue());
        DynamicObject[] gcBills = BusinessDataServiceHelper.load("gm_guaranteeuse", "gcontract", new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(gcBills)) {
            return null;
        }
        // 已存在当前已选中的担保合同，也就是不能删除原保的合同
        List<DynamicObject> selectedOldGContracts = Arrays.stream(gcBills).filter(o -> guaranteeContractIds.contains(o.getDynamicObject("gcontract").getLong("id"))).collect(Collectors.toList());
        // Matching bill numbers are joined with commas for the tip, e.g. two protected contracts
        // give "A,B".
        if (EmptyUtil.isNoEmpty(selectedOldGContracts)) {
            StringBuilder gContractBillNos = new StringBuilder();
            for (int i = 0; i < selectedOldGContracts.size(); i++) {
                DynamicObject selectedOldGContract = selectedOldGContracts.get(i);
                gContractBillNos.append(selectedOldGContract.getDynamicObject("gcontract").getString("billno"));
                if (i != selectedOldGContracts.size() - 1) {
                    gContractBillNos.append(",");
                }
            }
            return gContractBillNos.toString();
        }
        return null;
    }

    /**
     * 业务单据属性改变调用
     */
    protected void bizPropChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        String bizCcyProp = this.getBizCurrencyProp();
        String bizOrgProp = this.getGuaranteeOrgProp();
        String bizAmountProp = this.getBizAmountProp();
        if (propertyName.equals(bizCcyProp)) {
            // 业务币种改变后，自动更新担保合同信息币种及汇率
            DynamicObject bizCcy = (DynamicObject) newValue;
            if (EmptyUtil.isEmpty(bizCcy)) {
                return;
            }

            DynamicObjectCollection gcs = this.getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT);
            if (EmptyUtil.isEmpty(gcs)) {
                return;
            }

            // Rows without a contract currency keep their rate; a matching currency gets rate 1;
            // otherwise the rate from the business currency to the contract currency for the
            // debtor is fetched at the current date and set with events.
            for(int i = 0; i < gcs.size(); ++i) {
                DynamicObject gcCcy = (DynamicObject)this.getModel().getValue("gcontractcurrency", i);
                if (!EmptyUtil.isEmpty(gcCcy)) {
                    Long gcCcyId = (Long)gcCcy.getPkValue();
                    Long bizCcyId = (Long)bizCcy.getPkValue();
                    if (gcCcyId.equals(bizCcyId)) {
                        this.getModel().setValue("gexchrate", BigDecimal.ONE, i);
                    } else {
                        // Uses the configured debtor basedata, falling back to a plain "debtor"
                        // value read as a Long.
                        DynamicObject org = (DynamicObject)this.getModel().getValue(bizOrgProp);
                        Long debtorId;
                        if (EmptyUtil.isNoEmpty(org)) {
                            debtorId = org.getLong("id");
                        } else {
                            debtorId = (Long)this.getModel().getValue("debtor");
                        }

                        BigDecimal rate = TmcBusinessBaseHelper.getExchangeRate(bizCcyId, gcCcyId, debtorId, DateUtils.getCurrentDate());
                        this.getModel().setValue("gexchrate", rate, i);
                    }
                }
            }
        } else {
            // 被担保组织或债权人变化时清空担保分录，业务金额变化时按比例重算担保金额
            if (propertyName.equals(bizOrgProp) || propertyName.equals(this.getBizPropName("creditor"))
                    || propertyName.equals(this.getBizPropName("textcreditor"))) {
                // Returning right after the delete keeps the amount recalculation below from
                // running on an entry that was just emptied.
                this.getModel().deleteEntryData(ENTRY_GUARANTEE_CONTRACT);
                return;
            }
            if (propertyName.equals(bizAmountProp) || ("cfm_loancontract_bl_l".equals(((FormView)this.getView()).getFormId())
                    && (boolean)this.getModel().getValue("issyncdraw")  && "productfactory".equals(propertyName))) {
                BigDecimal bizAmount = (BigDecimal) this.getModel().getValue(bizAmountProp);
                DynamicObjectCollection gcs = this.getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT);
                if (EmptyUtil.isEmpty(gcs)) {
                    return;
                }
                String entityName = this.getModel().getDataEntityType().getName();
                List<DynamicObject> gcsList = gcs.stream().collect(Collectors.toList());

                // Here the filter uses the bill-level creditortype and creditor, not a row's
                // creditor as in the row handlers.
                if (GuaranteeUseHelper.getMultiCreditorFlag(entityName)) {
                    String curCreditorType = (String) this.getModel().getValue("creditortype");
                    Long curCreditor = (Long) this.getModel().getValue("creditor");
                    if (EmptyUtil.isNoEmpty(curCreditorType) && curCreditor != null) {
                        // 更新过滤后的集合
                        gcsList = new ArrayList<>(gcs.size());
                        for (DynamicObject gc : gcs) {
                            String creditorType = gc.getString("gcreditortype");
                            Long creditor = gc.getLong("gcreditor");
                            if (EmptyUtil.isNoEmpty(creditorType) && creditor != null && curCreditorType.equals(creditorType) && curCreditor.equals(creditor)) {
                                gcsList.add(gc);
                            }
                        }
                    }
                }
                if (EmptyUtil.isEmpty(gcsList)) {
                    return;
                }
                // Amounts are rounded to the business currency's precision. Example: business
                // amount 1000, ratios 33.3333333333 and 66.6666666667 (total 100), scale 2: the
                // first row gets 333.33 and the last gets 1000 − 333.33 = 666.67, so the amounts
                // add up exactly.
                int scale = getBaseCurrencyScale();
                BigDecimal sumRatio = gcsList.stream().map(g -> g.getBigDecimal("gratio")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal sumAmount = BigDecimal.ZERO;
                Map<Long, BigDecimal> gAmountMap = new HashMap<>(gcsList.size());
                for (int i = 0; i < gcsList.size(); i++) {
                    DynamicObject gContractDo = gcsList.get(i).getDynamicObject("gcontract");
                    if (EmptyUtil.isEmpty(gContractDo)) {
                        continue;
                    }
                    BigDecimal gAmount;
                    // The remainder goes to the last kept row only when the ratios total exactly
                    // 100; otherwise every row is rounded on its own.
                    if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == gcsList.size() - 1) {
                        gAmount = bizAmount.subtract(sumAmount);
                    } else {
                        BigDecimal gRatio = gcsList.get(i).getBigDecimal("gratio");
                        gAmount = bizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP);
                        sumAmount = sumAmount.add(gAmount);
                    }
                    gAmountMap.put(gContractDo.getLong("id"), gAmount);
                }

                // Writes back by real grid index without change events, so the ratio handlers do
                // not rerun, and rows of other creditors keep their amounts.
                for (int i = 0; i < gcs.size(); i++) {
                    DynamicObject gc = gcs.get(i);
                    DynamicObject gContractDo = gc.getDynamicObject("gcontract");
                    if (EmptyUtil.isEmpty(gContractDo)) {
                        continue;
                    }

                    if (GuaranteeUseHelper.getMultiCreditorFlag(entityName)) {
                        String curCreditorType = (String) this.getModel().getValue("creditortype");
                        Long curCreditor = (Long) this.getModel().getValue("creditor");
                        String creditorType = gc.getString("gcreditortype");
                        Long creditor = gc.getLong("gcreditor");
                        if(EmptyUtil.isNoEmpty(curCreditorType) && curCreditor != null && EmptyUtil.isNoEmpty(creditorType) && creditor != null &&  curCreditorType.equals(creditorType) && curCreditor.equals(creditor)){
                            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", gAmountMap.get(gContractDo.getLong("id")), i);
                        }
                    }else{
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", gAmountMap.get(gContractDo.getLong("id")), i);
                    }
                }
            }
        }
    }

    /**
     * Works only for bills that already exist in the database; a new bill keeps whatever entry it
     * has. When showGContract is true, the rows are rebuilt from guarantee-use records; otherwise,
     * for a history view, the existing rows only get their display fields filled.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object pk = this.getModel().getDataEntity().getPkValue();
        if (EmptyUtil.isEmpty(pk)) {
            return;
        }
        if (TmcDataServiceHelper.exists(pk, this.getModel().getDataEntityType().getName())) {
            // 非打开历史记录时，带出担保合同
            if  (this.showGContract()) {
                this.loadGContract();
            }else{
                //补充信息
                assembleGuaranteeEntry();
            }

        }
    }

    //补充信息
    private void assembleGuaranteeEntry() {
        boolean isContainGStatus = this.getModel().getProperty("gstatus") != null;
        for (int index = 0; index < this.getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT).size(); index++) {
            DynamicObject row = this.getModel().getEntryRowEntity(ENTRY_GUARANTEE_CONTRACT,index);
            setCreditGuarantee(row.getDynamicObject("gcontract"),index);
            //更新合同的那些信息字段
            this.getModel().setValue("gcontractamount", row.get("gcontract.amount"), index);
            this.getModel().setValue("gcontractcurrency", row.get("gcontract.currency"), index);
            if (isContainGStatus) {
                // 设置状态
                this.getModel().setValue("gstatus", row.getBigDecimal("gratio").compareTo(BigDecimal.ZERO) == 0 ? GuaUseStatusEnum.RELIEVED.getValue() : GuaUseStatusEnum.GUARANTEEING.getValue(),index);
            }
        }

    }

    // 打开历史记录时不加载担保分录
    protected boolean showGContract() {
        // Subclasses can override this to decide when the rows are rebuilt from guarantee-use
        // records.
        return !this.getView().getFormShowParameter().getCustomParams().containsKey("openHistoryId");
    }

    /**
     * Runs only when a contract was chosen; clearing the field leaves the other row fields as they
     * were. The credit flag is set before the multi-creditor test because that test reads
     * gcreditguarantee. Except for credit-guarantee rows on multi-creditor bills, the row gets an
     * exchange rate, editable only when the currencies differ, and defaults to the full business
     * amount at a 100 ratio.
     */
    private void gContractChgEvt(int rowIndex, Object newValue) {
        if (EmptyUtil.isNoEmpty(newValue)) {
            DynamicObject gContractF7 = (DynamicObject) this.getModel().getValue("gcontract", rowIndex);
            // 根据担保合同编号带出合同金额，合同币别到合同信息相关字段上
            this.getModel().setValue("gcontractamount", gContractF7.getBigDecimal("amount"), rowIndex);
            this.getModel().setValue("gcontractcurrency", gContractF7.getDynamicObject("currency"), rowIndex);
            setCreditGuarantee(gContractF7, rowIndex);

            String entityName = this.getModel().getDataEntityType().getName();
            if (GuaranteeUseHelper.getMultiCreditorFlag(entityName) && (boolean) this.getModel().getValue("gcreditguarantee", rowIndex)) {
                // 多债权人单据的授信担保合同不自动带出汇率和金额
            } else {
                // 币种相同则直接设置为1，不相同则调取接口，币种不相同汇率可修改
                DynamicObject gCcy = gContractF7.getDynamicObject("currency");
                DynamicObject bizCCy = (DynamicObject) this.getModel().getValue(this.getBizCurrencyProp());
                // With no business currency chosen, the currencies count as equal, so the rate is
                // 1 and the rate cell stays locked.
                boolean diffCurrency = bizCCy != null && !gCcy.getPkValue().equals(bizCCy.getPkValue());
                BigDecimal rate;
                if (diffCurrency) {
                    String gOrgPropName = this.getGuaranteeOrgProp();
                    DynamicObject company = (DynamicObject) this.getModel().getValue(gOrgPropName);
                    Long debtorId;
                    if (EmptyUtil.isNoEmpty(company)) {
                        debtorId = company.getLong("id");
                    } else {
                        debtorId = (Long) this.getModel().getValue("debtor");
                    }
                    rate = TmcBusinessBaseHelper.getExchangeRate(bizCCy.getLong("id"), gCcy.getLong("id"), debtorId, DateUtils.getCurrentDate());
                } else {
                    rate = BigDecimal.ONE;
                }
                // 是否可编辑
                this.getView().setEnable(diffCurrency, rowIndex, "gexchrate");
                this.getModel().setValue("gexchrate", rate, rowIndex);
                //自动带入被担保金额到担保金额、担保比例改为100%
                BigDecimal bizAmount = (BigDecimal) this.getModel().getValue(this.getBizAmountProp());

                // The bill's current creditor is copied onto the row so that later ratio and
                // amount recalculations can group rows by creditor.
                if (GuaranteeUseHelper.getMultiCreditorFlag(entityName)) {
                    // 带出当前债权人到分录
                    String curCreditorType = (String) this.getModel().getValue("creditortype");
                    Long curCreditor = (Long) this.getModel().getValue("creditor");

                    this.getModel().setValue("gcreditortype", curCreditorType, rowIndex);
                    this.getModel().setValue("gcreditor", curCreditor, rowIndex);
                    this.getModel().setValue("gcreditortext", this.getModel().getValue("textcreditor"), rowIndex);
                    Map<String, BigDecimal> bizAmountMap = GuaranteeUseHelper.getBankSyncMap(this.getModel().getDataEntityType().getName(), this.getModel());
                    // 授信担保时取该债权人对应的业务金额
                    if (bizAmountMap.containsKey(curCreditorType + curCreditor) && (boolean) this.getModel().getValue("gcreditguarantee")) {
                        bizAmount = bizAmountMap.get(curCreditorType + curCreditor);
                    }
                }
                // Both defaults are written without events, so neither ratio nor amount
                // recalculation runs during contract selection.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", bizAmount, rowIndex);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gratio", Constants.ONE_HUNDRED, rowIndex);
            }
        }
    }

    /**
     * Sets the row amount to business amount × new ratio / 100 at the currency scale; for example,
     * business amount 500 and ratio 40 at scale 2 give 200.00. An empty ratio sets the amount to
     * 0, a row without a contract is left alone, and a zero business amount sets the amount to 0.
     * When the ratios total exactly 100, the peer rows' amounts are rewritten so that they add up
     * to the business amount.
     */
    private void gAmountChgEvt(int rowIndex, Object newValue) {
        if (EmptyUtil.isEmpty(newValue)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", 0, rowIndex);
            return;
        }
        Object gContract = this.getModel().getValue("gcontract", rowIndex);
        if (EmptyUtil.isEmpty(gContract)) {
            return;
        }

        BigDecimal bizAmount = (BigDecimal) this.getModel().getValue(this.getBizAmountProp());
        String entityName = this.getModel().getDataEntityType().getName();
        // 多债权人时按当前行债权人取业务金额并过滤分录
        DynamicObjectCollection gcs = this.getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT);
        List<DynamicObject> gcsList = gcs.stream().collect(Collectors.toList());
        if (GuaranteeUseHelper.getMultiCreditorFlag(entityName)) {
            String curCreditorType = (String) this.getModel().getValue("gcreditortype",rowIndex);
            Long curCreditor = (Long) this.getModel().getValue("gcreditor",rowIndex);
            if (EmptyUtil.isNoEmpty(curCreditorType) && curCreditor != null) {
                Map<String, BigDecimal> bizAmountMap = GuaranteeUseHelper.getBankSyncMap(this.getModel().getDataEntityType().getName(), this.getModel());
                bizAmount = bizAmountMap.containsKey(curCreditorType + curCreditor) ? bizAmountMap.get(curCreditorType + curCreditor) : bizAmount;
                // 更新过滤后的集合
                gcsList = new ArrayList<>(gcs.size());
                for (DynamicObject gc : gcs) {
                    String creditorType = gc.getString("gcreditortype");
                    Long creditor = gc.getLong("gcreditor");
                    if (EmptyUtil.isNoEmpty(creditorType) && creditor != null && curCreditorType.equals(creditorType) && curCreditor.equals(creditor)) {
                        gcsList.add(gc);
                    }
                }
            }
        }
        if (bizAmount.compareTo(BigDecimal.ZERO) == 0) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", 0, rowIndex);
            return;
        }
        int scale = getBaseCurrencyScale();
        // Multi-creditor filtering and the per-creditor business amount match gRatioChgEvt, so
        // both directions group rows the same way.
        BigDecimal sumRatio = gcsList.stream().map(g -> g.getBigDecimal("gratio")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal sumAmount = BigDecimal.ZERO;
        Map<Long, BigDecimal> gAmountMap = new HashMap<>(gcsList.size());
        // 贷款合同同步提款且关联了授信额度时，非授信担保行按业务金额计算
        boolean extTailDiff = Arrays.asList("cfm_loancontractbill", "ifm_loancontractbill").contains(entityName)
                && (boolean) this.getModel().getValue("issyncdraw") && EmptyUtil.isNoEmpty(this.getModel().getProperty("synccreditlimit")) && EmptyUtil.isNoEmpty(this.getModel().getValue("synccreditlimit"));
        for (int i = 0; i < gcsList.size(); i++) {
            DynamicObject gContractDo = gcsList.get(i).getDynamicObject("gcontract");
            if(EmptyUtil.isEmpty(gContractDo)){
                continue;
            }

            // 非授信担保的行按原业务金额计算金额
            boolean gCreditGuarantee = gcsList.get(i).getBoolean("gcreditguarantee");
            // Rows that are not credit guarantees use the bill's own business amount when
            // extTailDiff holds.
            BigDecimal changeBizAmount = extTailDiff && !gCreditGuarantee ? (BigDecimal) this.getModel().getValue(this.getBizAmountProp()):bizAmount;
            BigDecimal gAmount;
            // The remainder rule is skipped under extTailDiff because rows then rest on different
            // base amounts, and a single remainder would not match any of them.
            if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == gcsList.size() - 1 && !extTailDiff) {
                gAmount = changeBizAmount.subtract(sumAmount);
            } else {
                BigDecimal gRatio = gcsList.get(i).getBigDecimal("gratio");
                gAmount = changeBizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP);
                sumAmount = sumAmount.add(gAmount);
            }
            gAmountMap.put(gContractDo.getLong("id"), gAmount);
            }
        bizAmount = extTailDiff && !(boolean) this.getModel().getValue("gcreditguarantee",rowIndex) ? (BigDecimal) this.getModel().getValue(this.getBizAmountProp()) : bizAmount;

        // The edited row uses the same scale and the same credit-guarantee divisor rule as the
        // loop.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", bizAmount.multiply((BigDecimal) newValue).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP), rowIndex);
        // A total above 100 only shows a tip; a total of exactly 100 pushes the precomputed
        // amounts to the grid.
        if (sumRatio.compareTo(Constants.ONE_HUNDRED) > 0) {
            //担保比例之和超过100%。
            this.getView().showTipNotification(ResManager.loadKDString("担保比例之和超过100%。", "GuaranteeUseBizEntryPlugin_12", "tmc-fbp-formplugin"));
        } else if (sumRatio.compareTo(Constants.ONE_HUNDRED) == 0) {
                // Writes by grid index and, for multi-creditor bills, only to rows of the edited
                // row's creditor.
                for (int i = 0; i < gcs.size(); i++) {
                    DynamicObject gc = gcs.get(i);
                    DynamicObject gContractDo = gc.getDynamicObject("gcontract");
                    if (EmptyUtil.isEmpty(gContractDo)) {
                        continue;
                    }
                    if (GuaranteeUseHelper.getMultiCreditorFlag(entityName)) {
                        String curCreditorType = (String) this.getModel().getValue("gcreditortype", rowIndex);
                        Long curCreditor = (Long) this.getModel().getValue("gcreditor", rowIndex);
                        String creditorType = gc.getString("gcreditortype");
                        Long creditor = gc.getLong("gcreditor");
                        if (EmptyUtil.isNoEmpty(curCreditorType) && curCreditor != null && EmptyUtil.isNoEmpty(creditorType) && creditor != null && curCreditorType.equals(creditorType) && curCreditor.equals(creditor)) {
                            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", gAmountMap.get(gContractDo.getLong("id")), i);
                        }
                    } else {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", gAmountMap.get(gContractDo.getLong("id")), i);
                    }
                }
        }
    }

    /**
     * Queries gm_guaranteeuse records whose gsrcbillid is this bill's id, ordered by id, and turns
     * each into an entry-row map. The rows are batch-filled between beginInit and endInit so no
     * change events fire. Afterwards the grid is refreshed and the dirty flag is restored, so
     * opening the bill does not mark it as modified. If there are no records, the entry is left
     * untouched.
     */
    protected void loadGContract() {
        String entityName = this.getModel().getDataEntityType().getName();
        Long id = this.getGsrcbillid();
        QFilter idFilter = new QFilter("gsrcbillid", "=", id);
        DynamicObjectCollection gcBills = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", GUARANTEE_USE_PROPS), new QFilter[]{idFilter}, "id");
        if (EmptyUtil.isEmpty(gcBills)) {
            return;
        }
        List<Map<String, Object>> gcEntryList = new ArrayList<>(gcBills.size());
        boolean isContainGStatus = this.getModel().getProperty("gstatus") != null;
        // 不清空分录时，跳过分录中已有的合同
        DynamicObjectCollection gContractEntry = this.getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT);
        // Rows without a contract are left out of the id set, so they never block a record.
        Set<Long> gContractIds = EmptyUtil.isEmpty(gContractEntry) ? new HashSet<>(8)
                : gContractEntry.stream().filter(a -> EmptyUtil.isNoEmpty(a.getDynamicObject("gcontract"))).map(g -> g.getDynamicObject("gcontract").getLong("id")).collect(Collectors.toSet());

        for (int i = 0; i < gcBills.size(); i++) {
            DynamicObject gcBIll = gcBills.get(i);
            Map<String, Object> gcEntry = new HashMap<>(16);
            // Only when the "isDeleteEntry" page-cache value is "false" are records for contracts
            // already on the entry skipped; the same flag decides the last argument passed to
            // batchFillEntity.
            if ("false".equals(this.getView().getPageCache().get("isDeleteEntry")) && gContractIds.contains(gcBIll.getLong("gcontract"))){
                continue;
            }
            gcEntry.put("gcontract", gcBIll.get("gcontract"));
            gcEntry.put("gamount", gcBIll.get("gamount"));
            gcEntry.put("gratio", gcBIll.get("gratio"));
            gcEntry.put("gcontractamount", gcBIll.get("gcontract.amount"));
            gcEntry.put("gcontractcurrency", gcBIll.get("gcontract.currency"));
            gcEntry.put("gexchrate", gcBIll.get("gexchrate"));
            gcEntry.put("gcomment", gcBIll.get("gcomment"));
            gcEntry.put("gsrcbillid", gcBIll.get("gsrcbillid"));
            gcEntry.put("gsrcbilltype", gcBIll.get("gsrcbilltype"));
            // Creditor columns are copied only for multi-creditor bills, which group rows by them.
            if (GuaranteeUseHelper.getMultiCreditorFlag(entityName)) {
                gcEntry.put("gcreditortype", gcBIll.getString("gcreditortype"));
                gcEntry.put("gcreditor", gcBIll.getLong("gcreditor"));
                gcEntry.put("gcreditortext", gcBIll.getString("gcreditortext"));
            }
            // Status order: ratio 0 gives relieved; otherwise a zero debt balance, or a listed
            // contract entity whose contractstatus is "D", gives settled; anything else gives
            // guaranteeing.
            if (isContainGStatus) {
                // 设置状态
                if (gcBIll.getBigDecimal("gratio").compareTo(BigDecimal.ZERO) == 0) {
                    gcEntry.put("gstatus", GuaUseStatusEnum.RELIEVED.getValue());
                }else if(gcBIll.getBigDecimal("gdebtbalance").compareTo(BigDecimal.ZERO) == 0
                        || (Arrays.asList("cfm_loancontractbill", "cfm_loancontract_bo",
                        "cim_invest_contract", "fl_leasecontractbill").contains(entityName)
                        && "D".equals(this.getModel().getValue("contractstatus")))) {
                    gcEntry.put("gstatus", GuaUseStatusEnum.SETTLED.getValue());
                } else {
                    gcEntry.put("gstatus", GuaUseStatusEnum.GUARANTEEING.getValue());
                }
            }
            gcEntryList.add(gcEntry);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The dirty flag is captured before filling so that it can be restored after the fill and
        // the view refresh.
        boolean oldDataChanged = this.getModel().getDataChanged();
        model.beginInit();
        // 填充担保分录
        TmcViewInputHelper.batchFillEntity(ENTRY_GUARANTEE_CONTRACT, model, gcEntryList, !"false".equals(this.getView().getPageCache().get("isDeleteEntry")));
        //填充完成后赋担保额度项目勾选标准
        GuaranteeEntryHelper.setCreditGuarantee(this.getModel());
        model.endInit();
        this.getView().updateView(ENTRY_GUARANTEE_CONTRACT);
        this.getModel().setDataChanged(oldDataChanged);
    }

    // 取当前单据id作为担保来源单据id
    protected Long getGsrcbillid() {
        // Subclasses whose guarantee-use records point at a different source id override this;
        // loadGContract filters on its result.
        return (Long) this.getModel().getValue("id");
    }

    /**
     * Loads the contract's variety through the cache and copies its creditguarantee flag to the
     * row. A null contract or variety leaves the row's flag as it was.
     */
    private void setCreditGuarantee(DynamicObject gContract,int rowIdx){
        if(gContract != null){
            DynamicObject guarantee = gContract.getDynamicObject("guaranteevarieties");
            if(guarantee != null){
                DynamicObject guaranteeVar = TmcDataServiceHelper.loadSingleFromCache(guarantee.getPkValue(),
                        "gm_guaranteevarieties", "id,creditguarantee");
                //赋值额度项目标准
                this.getModel().setValue("gcreditguarantee", guaranteeVar.getBoolean("creditguarantee"),rowIdx);
            }
        }
    }

    /**
     * 校验业务金额、业务币别、担保方式是否已录入
     */
    protected boolean checkDependentFields() {
        // Only the parent part of a dotted guarantee-way name is checked, because that parent is
        // the field on the bill that must be filled.
        String gway = this.getGuaranteeWayProp();
        if (gway.indexOf('.') > 0) {
            gway = gway.split("\\.")[0];
        }
        return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, this.getBizAmountProp(), this.getBizCurrencyProp(), gway);
    }

    /**
     * Skips everything while the confirm view flag is "true". Save and submit put the form id and
     * entity name into the operation options; unsubmit and unaudit pass only the form id.
     * addguaentry is cancelled until business amount, currency and guarantee way are filled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        if (Boolean.TRUE.toString().equals(op.getOption().getVariables().get("is_showing_confirm_view"))) {
            return;
        }
        String opKey = op.getOperateKey();
        switch (opKey) {
            case "addguaentry":
                if (!this.checkDependentFields()) {
                    args.setCancel(true);
                }
                break;
            case "save":
                op.getOption().setVariableValue("formId", ((FormView)this.getView()).getFormId());
                op.getOption().setVariableValue("op_from_edit_form", this.getView().getModel().getDataEntityType().getName());
                break;
            case "submit":
                op.getOption().setVariableValue("formId", ((FormView)this.getView()).getFormId());
                op.getOption().setVariableValue("op_from_edit_form", this.getView().getModel().getDataEntityType().getName());
                // Must follow the formId assignment above, because verifyGuaranteeContractAmt
                // reads that variable to exempt lc_bizapply.
                verifyGuaranteeContractAmt(args, op);
                break;
            case "unsubmit":
            case "unaudit":
                op.getOption().setVariableValue("formId", ((FormView)this.getView()).getFormId());
                break;
        }
    }

    // 校验担保分录的担保金额是否超出担保合同的可用金额，超出时提示确认
    private void verifyGuaranteeContractAmt(BeforeDoOperationEventArgs args, FormOperate op) {
        // The check is skipped when AFTER_CONFIRM is present, meaning the user already said Yes,
        // and for lc_bizapply.
        if (!op.getOption().getVariables().containsKey(AFTER_CONFIRM) && !"lc_bizapply".equals(op.getOption().getVariables().get("formId"))) {
            // 业务单据对应的担保机构。
            DynamicObject bizOrgDO = (DynamicObject) this.getModel().getValue(this.getGuaranteeOrgProp());
            Long bizOrgId;
            if (EmptyUtil.isNoEmpty(bizOrgDO)) {
                bizOrgId = bizOrgDO.getLong("id");
            } else {
                String debtorIdPropName = this.getBizPropName("debtorid");
                // Falls back to the debtorid value, or 0 when the bill has no such property.
                bizOrgId = debtorIdPropName != null ? (long) this.getModel().getValue(debtorIdPropName) : 0;
            }
            DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT);
            List<String> seq = new ArrayList<>(entryList.size());
            for (int i = 0; i < entryList.size(); i++) {
                DynamicObject gcEntry = entryList.get(i);
                DynamicObject gc = gcEntry.getDynamicObject("gcontract");
                if (gc == null) {
                    // 当担保合同为空时直接跳过
                    continue;
                }
                BigDecimal gAmount = gcEntry.getBigDecimal("gamount");
                // 折算汇率
                BigDecimal exRate = gcEntry.getBigDecimal("gexchrate");
                if (EmptyUtil.isEmpty(gAmount)) {
                    continue;
                }

                // The contract's available amount plus what the source bill already occupies is
                // compared with the row amount converted by its rate. Example: available 800 plus
                // 200 occupied gives 1000; a row of 500 at rate 2.5 needs 1250, so that row is
                // flagged.
                BigDecimal availAmt = GuaranteeUseHelper.getGContractAvailableDutyAmt(gc.getLong("id"), bizOrgId);
                // 来源单据已占用的金额
                BigDecimal amount = queryTargetBillUseAmount(gc);
                availAmt = availAmt != null ? availAmt.add(amount) : BigDecimal.ZERO.add(amount);
                if (availAmt.compareTo(gAmount.multiply(exRate)) < 0) {
                    // Rows are reported 1-based by grid position, e.g. "1,3".
                    seq.add(i + 1 + "");
                }
            }
            if (!seq.isEmpty()) {
                this.getView().showConfirm(String.format(ResManager.loadResFormat("担保信息第%s行分录中的担保金额已经超出被担保金额，是否继续提交？","GuaranteeUseBizEntryPlugin_6", "tmc-fbp-formplugin"),
                        String.join(",", seq)), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_GUARANTEE_AMOUNT, this));
                // The current operation's variables are saved as JSON in the page cache before
                // cancelling, so confirmCallBack can carry them into the resubmission.
                Map opVariableMap = new HashMap<>(op.getOption().getVariables().size());
                for (Map.Entry<String, String> e : op.getOption().getVariables().entrySet()) {
                    opVariableMap.put(e.getKey(), e.getValue());
                }
                this.getView().getPageCache().put("opVariableJson", new JSONObject(opVariableMap).toString());
                args.setCancel(true);
            }
        }
    }

    // 保函申请单取原保函已审核的担保占用金额
    private BigDecimal queryTargetBillUseAmount(DynamicObject guaranteeContract) {
        if ("gm_letterofguaapply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            DynamicObject letterOfGuaranteeF7 = (DynamicObject) this.getModel().getValue("letterofguarantee");
            if (letterOfGuaranteeF7 != null) {
                DynamicObject[] sourceBillUse = TmcDataServiceHelper.load("gm_guaranteeuse", String.join(",", "gdebtbalance", "gexchrate"), new QFilter[]{
                        new QFilter("gsrcbillid", "=", letterOfGuaranteeF7.getPkValue()).and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("gcontract", "=", guaranteeContract.getPkValue())});
                if (EmptyUtil.isNoEmpty(sourceBillUse)) {
                    return sourceBillUse[0].getBigDecimal("gdebtbalance").multiply(sourceBillUse[0].getBigDecimal("gexchrate"));
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Acts only on Yes for the over-amount callback. It rebuilds the operation options with
     * AFTER_CONFIRM, the cached variables (including formId) and stop_beforeDoOperation, removes
     * the cache entry, and invokes submit again, whose amount check now returns early. On No, the
     * cached variables stay until the next confirm overwrites them.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CONFIRM_GUARANTEE_AMOUNT.equals(callBackId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue(AFTER_CONFIRM, "1");
            String opVariableJson = this.getView().getPageCache().get("opVariableJson");
            Map<String,String> opVariableMap = (Map<String, String>) JSON.parse(opVariableJson);
            for(Map.Entry<String, String> e:opVariableMap.entrySet()){
                option.setVariableValue(e.getKey(),e.getValue());
            }
            option.setVariableValue("stop_beforeDoOperation", Boolean.TRUE.toString());
            this.getView().getPageCache().remove("opVariableJson");
            this.getView().invokeOperation("submit", option);
        }
    }

    /**
     * Only the gcontract column reacts; it opens the row's contract in view mode in a new main
     * tab, and an empty cell does nothing.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIdx = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        if ("gcontract".equals(fieldName)) {
            DynamicObject gContract = (DynamicObject) this.getModel().getValue("gcontract", rowIdx);
            if (gContract != null) {
                // 点超链接打开担保合同
                BillShowParameter param = new BillShowParameter();
                param.setFormId("gm_guaranteecontract");
                param.setPkId(gContract.getPkValue());
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setBillStatus(BillOperationStatus.VIEW);
                param.setStatus(OperationStatus.VIEW);
                this.getView().showForm(param);
            }
        }
    }
}
