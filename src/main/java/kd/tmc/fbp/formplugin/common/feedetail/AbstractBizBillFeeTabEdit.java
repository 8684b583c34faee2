/*
 * Form plugin base for business bills that carry a "feedetail" fee grid, keeping each row's fee
 * rate, fee amount, currency, exchange rate and field enable states consistent while the user
 * edits. On bind it queries fee bills ("cfm_feebill") linked to the current bill's id and fills
 * the grid in one batch through a TableValueSetter, then recalculates every row and the head
 * totals. propertyChanged is the central dispatcher: the per-field handler runs first, then the
 * head currency or head amount handler, then calcFeeAndRate and calcCompCostRate rewrite the
 * aggregate fields. Rows are calculated by one of two paths: newCalculate, which applies the row
 * exchange rate, for forms that checkFormId finds in FeeDetailEntryProp.FEENUMER_LIST, and
 * amtCalChgEvt for all others. Subclasses supply the head amount and head currency field keys
 * through the two abstract Pair methods and may override the public hooks for year basis, term,
 * extra query filters, extra row values and the fee-number list filter.
 */
package kd.tmc.fbp.formplugin.common.feedetail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.constant.FeeInfoConstant;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FeeCalTypeEnum;
import kd.tmc.fbp.common.enums.FeeDetailSrcBillStatusEnum;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.ListConstructorHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.property.FeeDetailEntryProp;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractBizBillFeeTabEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, HyperLinkClickListener {
    private final static Log logger = LogFactory.getLog(AbstractBizBillFeeTabEdit.class);
    /**
     * Action id given to the bank account list's CloseCallBack; closedCallBack matches it to route
     * the selection to oppAcctBankCloseCallBack.
     */
    private static final String OPPACCTBANK_CLOSECALLBACK = "oppacctbank_closeCallBack";
    /**
     * Action id for the fee bill list opened from the fee number field; closedCallBack matches it
     * to route the selection to feeBillCloseCallBack.
     */
    private static final String FEEBILL_CLOSECALLBACK = "feebill_closeCallBack";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit feeAcctBank = this.getView().getControl("feeacctbank");
        feeAcctBank.addBeforeF7SelectListener(this);

        BasedataEdit feeScheme = this.getView().getControl("feescheme");
        feeScheme.addBeforeF7SelectListener(this);

        TextEdit oppUnit = this.getControl("feeoppunittext");
        oppUnit.addClickListener(this);

        TextEdit oppAcctBank = this.getControl("feeoppacctbank");
        oppAcctBank.addClickListener(this);

        TextEdit feeNumber = this.getControl("feenumber");
        if (null != feeNumber) {
            feeNumber.addClickListener(this);
        }

        EntryGrid entry = this.getControl("feedetail");
        if (null != entry) {
            entry.addHyperClickListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();

        if ("feeacctbank".equals(key)) {
            acctBankF7Evt(evt);
        }

        if ("feescheme".equals(key)) {
            feeSchemeF7(evt);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "feeoppacctbank":
                dealAndShowBankInfo();
                break;
            case "feeoppunittext":
                dealOppUnitF7();
                break;
            case "feenumber":
                selectFeeBill();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (propertyName) {
            case "feescheme":
                feeSchemeChgEvt(rowIndex, (DynamicObject) newValue);
                break;
            case "feeoppunit":
                oppUnitChgEvt(rowIndex, (DynamicObject) newValue);
                break;
            case "feeoppunittype":
                // A new counterparty type invalidates the chosen counterparty, so its display text
                // and both bank fields are cleared. The bank fields are written without property
                // events, which keeps this from cascading into further handlers.
                this.getModel().setValue("feeoppunittext", null, rowIndex);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "feeoppacctbank", null, rowIndex);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "feeoppbebank", null, rowIndex);
                break;
            case "feeamt":
                // 表单是否有费用编号字段
                if (checkFormId()) {
                    // The check may quietly put the old amount back; newCalculate then reads
                    // feeamt from the model, so the derived rate follows the restored value rather
                    // than the rejected input.
                    checkAmtChgEvt(rowIndex, (BigDecimal) oldValue, (BigDecimal) newValue);
                    newCalculate(rowIndex, propertyName);
                } else {
                    amtCalChgEvt(rowIndex, (BigDecimal) newValue, propertyName);
                }
                break;
            case "feerate":
            case "excrate":
                if (checkFormId()) {
                    newCalculate(rowIndex, propertyName);
                } else {
                    amtCalChgEvt(rowIndex, (BigDecimal) newValue, propertyName);
                }
                break;
            case "feenumber":
                numberChgEvt(rowIndex, (String) newValue);
                break;
            case "feecurrency":
                if (checkFormId()) {
                    // Clearing the fee currency resets the rate to 1 through setValue, which fires
                    // the "excrate" case below; entering a currency instead looks up the rate
                    // between the fee and head currencies.
                    if (EmptyUtil.isEmpty(newValue)) {
                        this.getModel().setValue("excrate", BigDecimal.ONE, rowIndex);
                    } else {
                        currencyChgEvt(rowIndex);
                    }
                }
                break;
            default:
                break;
        }
        String headCurrency = getBizBillCurrencyFieldProp().getLeft();
        String headAmt = getBizBillFeeAmtFieldProp().getLeft();
        // The head currency and head amount branches are exclusive; the null checks let a subclass
        // return a Pair with no key for a field its bill lacks.
        if (null != headCurrency && headCurrency.equals(propertyName)) {
            headCurrencyChg((DynamicObject) newValue);
        } else if (null != headAmt && headAmt.equals(propertyName)) {
            headAmtChg();
        }
        // False suppresses the missing-rate error tip while editing; afterBindData passes true so
        // that the tip appears when the bill is opened.
        calcFeeAndRate(false);
        calcCompCostRate();
    }

    @Override
    public void afterCopyData(EventObject e) {
        // Fee rows belong to the source bill and are rebuilt from fee bills linked by bill id, so
        // a copied bill starts with an empty fee grid.
        super.afterCopyData(e);
        this.getModel().deleteEntryData("feedetail");
    }

    /**
     * 重写方法，加载明细数据
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // When the change-history helper has already filled the entries, the method stops here,
        // skipping fee loading, the fee source combo reset and all recalculation.
        boolean loadEntry = BillChangeHistoryHelper.loadEntrysInfo(this.getView());

        if (loadEntry) {
            return;
        }

        String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        // Only a bill that already exists in storage can have fee bills pointing to it. Enable
        // states by scheme are applied to all rows only while the bill is in the saved status; in
        // other statuses the rows keep their current state.
        if (TmcDataServiceHelper.exists(this.getModel().getDataEntity().getPkValue(), entityName)) {
            this.loadFeeDetail();
            if (BillStatusEnum.SAVE.getValue().equals(this.getColumn(entityName, "status"))) {
                this.setFeeEntryEnableByScheme(null);
            }

        }

        // 重设费用来源的下拉项
        ComboEdit feeSource = this.getControl("feesource");
        // The fee source combo is narrowed to these four sources, in this order, on every bind.
        List<ComboItem> data = new ArrayList<>(4);
        data.add(new ComboItem(new LocaleString(FeeSourceEnum.HAND.getName()), FeeSourceEnum.HAND.getValue()));
        data.add(new ComboItem(new LocaleString(FeeSourceEnum.BATCHINPUT.getName()), FeeSourceEnum.BATCHINPUT.getValue()));
        data.add(new ComboItem(new LocaleString(FeeSourceEnum.LINKGEN.getName()), FeeSourceEnum.LINKGEN.getValue()));
        data.add(new ComboItem(new LocaleString(FeeSourceEnum.BIZPATCH.getName()), FeeSourceEnum.BIZPATCH.getValue()));
        feeSource.setComboItems(data);

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("feedetail");
        // Each loaded row is recalculated as if its amount had just been entered, so the fee rate
        // is derived from the stored amount.
        for (int rowIndex = 0; rowIndex < entrys.size(); rowIndex++) {
            // 表单是否有费用编号字段
            if (checkFormId()) {
                newCalculate(rowIndex, "feeamt");
            } else {
                amtCalChgEvt(rowIndex, (BigDecimal) this.getModel().getValue("feeamt", rowIndex), "feeamt");
            }
        }

        calcFeeAndRate(true);
        calcCompCostRate();
    }

    /**
     * Credit limit forms keep number and status under the plain column names; other bills use
     * "billno" and "billstatus". For any other column, a form that is not a credit limit form gets
     * an empty string.
     */
    private String getColumn(String formId, String baseColumn) {

        if (ProductTypeEnum.CFM_CREDITLIMIT.getFormId().equals(TmcBusinessBaseHelper.getBillFormId(formId))) {
            return (String) this.getModel().getValue(baseColumn);
        }

        if ("number".equals(baseColumn)) {
            return (String) this.getModel().getValue("billno");
        } else if ("status".equals(baseColumn)) {
            return (String) this.getModel().getValue("billstatus");
        }
        return "";
    }

    /**
     * 计算综合费用和综合费用率
     */
    private void calcFeeAndRate(boolean isShowErrorTip) {
        String formId = TmcBusinessBaseHelper.getBillFormId(((FormView) this.getView()).getFormId());
        if (!(ProductTypeEnum.LOANCONTRACT_BL_L.getFormId().equals(formId)
                || ProductTypeEnum.LOANCONTRACT_IC_L.getFormId().equals(formId)
                || ProductTypeEnum.LOANBILL.getFormId().equals(formId)
                || ProductTypeEnum.LOANBILL_B_L.getFormId().equals(formId)
                || ProductTypeEnum.LOANBILL_E_L.getFormId().equals(formId)
                || ProductTypeEnum.LOANBILL_BOND.getFormId().equals(formId)
                || ProductTypeEnum.LOANCONTRACT_BO.getFormId().equals(formId)
                || ProductTypeEnum.GM_LETTEROFGUARANTEE.getFormId().equals(formId)
                || ProductTypeEnum.GM_PLEDGEBILL.getFormId().equals(formId)
                || ProductTypeEnum.LC_FORFAIT.getFormId().equals(formId)
                || ProductTypeEnum.SCF_FIN_DEBTS.getFormId().equals(formId)
                || ProductTypeEnum.SCF_FIN_CREDIT.getFormId().equals(formId)
                || ProductTypeEnum.CFM_CREDITLIMIT.getFormId().equals(formId)
                || ProductTypeEnum.FL_LEASE_CONTRACT_BILL.getFormId().equals(formId)
                || ProductTypeEnum.GM_GUARANTEECONTRACT.getFormId().equals(formId))) {
            return;
        }

        if (EmptyUtil.isEmpty(this.getModel().getProperty("totalfeeamount"))) {
            return;
        }

        BigDecimal totalFee = BigDecimal.ZERO;
        // One row without an exchange rate stops the whole method, so totalfeeamount and
        // generalfeerate keep their earlier values instead of showing a partial sum.
        for (DynamicObject feeRow : this.getModel().getEntryEntity("feedetail")) {
            BigDecimal exCrate = feeRow.getBigDecimal("excrate");
            if (EmptyUtil.isEmpty(exCrate)) {
                if (isShowErrorTip) {
                    this.getView().showErrorNotification(ResManager.loadKDString("费用缺少折算汇率，不影响单据流转。", "AbstractBizBillFeeTabEdit_12", "tmc-fbp-formplugin", new Object[0]));
                }
                return;
            }
            BigDecimal feeAmt = feeRow.getBigDecimal("feeamt");
            totalFee = totalFee.add(exCrate.multiply(feeAmt));
        }

        ProductTypeEnum productTypeEnum = ProductTypeEnum.getEnumByFormId(formId);
        // The head currency field differs between products, so its key is looked up by the
        // product's entity in FeeInfoConstant.formIdCurrencyKeyMap.
        String currencyProp = FeeInfoConstant.formIdCurrencyKeyMap.get(productTypeEnum.getEntity());
        DynamicObject currency = (DynamicObject) this.getModel().getValue(currencyProp);
        // The total is rounded to the head currency's amount precision, falling back to 10
        // decimals when no head currency is set.
        int amtPrecision = (currency != null) ? currency.getInt("amtprecision") : 10;
        totalFee = totalFee.setScale(amtPrecision, RoundingMode.HALF_UP);
        // 设置综合费用
        this.getModel().setValue("totalfeeamount", totalFee);

        if (EmptyUtil.isEmpty(this.getModel().getProperty("generalfeerate"))) {
            return;
        }

        if (null == productTypeEnum) {
            return;
        }
        // 表头金额字段
        String headAmt = getBizBillFeeAmtFieldProp().getLeft();
        BigDecimal amount = (BigDecimal) this.getModel().getValue(headAmt);     //申请金额
        // With no head amount the general fee rate is left as it was, since the formula divides by
        // that amount.
        if (EmptyUtil.isNoEmpty(amount)) {
            // 计算年计息基础 + 期限
            BigDecimal yrBasis = this.getYrBasis(false);
            // The default getYrBasis and getTerm both return 1, so without overrides the rate is
            // total × 100 ÷ amount; for example 30 and 1000 give 3.00.
            BigDecimal term = this.getTerm(false);
            if (EmptyUtil.isEmpty(yrBasis) || EmptyUtil.isEmpty(term)) {
                this.getModel().setValue("generalfeerate", null);
                return;
            }
            // 设置综合费用率
            this.getModel().setValue("generalfeerate",
                    totalFee.multiply(Constants.ONE_HUNDRED).multiply(yrBasis).divide(amount.multiply(term),
                            2, RoundingMode.HALF_UP));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("feenumber".equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            // A header click reports a negative row index, which is ignored.
            if (rowIndex > -1) {
                DynamicObject entry = this.getModel().getEntryRowEntity("feedetail", rowIndex);
                String linkNo = entry.getString("feenumber");
                if (EmptyUtil.isNoEmpty(linkNo)) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId("cfm_feebill");
                    DynamicObject feeBill = TmcDataServiceHelper.loadSingle("cfm_feebill", "id", new QFilter("billno", "=", linkNo).toArray());
                    parameter.setPkId(feeBill.getPkValue());
                    parameter.setStatus(OperationStatus.VIEW);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(parameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作", "ContractRateAdjustTabEdit_01", "tmc-cfm-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 非暂存状态或查看状态时，关闭不检查数据变更
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        String billStatus = this.getColumn(billShowParameter.getFormId(), "status");
        if (!BillStatusEnum.SAVE.getValue().equals(billStatus)) {
            e.setCheckDataChange(false);
        } else if (billShowParameter.getStatus() == OperationStatus.VIEW) {
            e.setCheckDataChange(false);
        }

    }

    /**
     * 单据体增行，需要将费用币种 带出表头的此字段  费用来源加载默认值
     *
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        EntryProp entryProp = e.getEntryProp();
        if ("feedetail".equals(entryProp.getName())) {
            ProductTypeEnum productTypeEnum = getProductTypeEnum();

            Pair<String, String> currencyFieldProp = getBizBillCurrencyFieldProp();
            // The head currency is read once and shared by every added row.
            DynamicObject currency = (DynamicObject) this.getModel().getValue(currencyFieldProp.getLeft());
            for (RowDataEntity row : e.getRowDataEntities()) {
                int index = row.getRowIndex();
                // Rows reporting a negative index are skipped, since setValue needs a real row
                // position.
                if (index >= 0) {
                    this.getModel().setValue("feecurrency", currency, index);
                    this.getModel().setValue("feesource", FeeSourceEnum.LINKGEN.getValue(), index);
                    //设置产品类型
                    if (EmptyUtil.isNoEmpty(this.getControl("feeproducttype")) && EmptyUtil.isNoEmpty(productTypeEnum)) {
                        this.getModel().setValue("feeproducttype", productTypeEnum.getValue(), index);
                    }
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String opKey = op.getOperateKey();

        switch (opKey) {
            case "save":
            case "submit":
                // 将当前表单标识放入操作参数中，供后续操作判断
                op.getOption().setVariableValue("FeeDetailEditPageSaveOp", getView().getFormShowParameter().getFormId());
                break;
            case "newentryfee":
                Pair<String, String> amtFieldProp = this.getBizBillFeeAmtFieldProp();
                BigDecimal bizAmt = (BigDecimal) this.getModel().getValue(amtFieldProp.getLeft());
                if (EmptyUtil.isEmpty(bizAmt)) {
                    this.getView().showTipNotification(getFiledNullTips(amtFieldProp.getRight()));
                    args.setCancel(true);
                    break;
                }
                Pair<String, String> currencyFieldProp = this.getBizBillCurrencyFieldProp();
                DynamicObject headCurrency = (DynamicObject) this.getModel().getValue(currencyFieldProp.getLeft());
                if (EmptyUtil.isEmpty(headCurrency)) {
                    this.getView().showTipNotification(getFiledNullTips(currencyFieldProp.getRight()));
                    args.setCancel(true);
                }
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (EmptyUtil.isEmpty(org)) {
                    String propLocalName = this.getModel().getProperty("org").getDisplayName().getLocaleValue();
                    this.getView().showTipNotification(getFiledNullTips(propLocalName));
                    args.setCancel(true);
                }
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        List<String> refreshOpKeys = Arrays.asList("audit", "unaudit", "unsubmit");
        if (refreshOpKeys.contains(e.getOperateKey())
                && e.getOperationResult() != null
                && e.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);

        int[] rows = e.getRowIndexs();
        EntryProp entryProp = e.getEntryProp();
        if ("feedetail".equals(entryProp.getName())) {
            if (rows.length > 0) {
                for (int row : rows) {
                    DynamicObject rowInfo = this.getModel().getEntryRowEntity("feedetail", row);
                    String feeSource = rowInfo.getString("feesource");
                    if (EmptyUtil.isNoEmpty(feeSource) && !FeeSourceEnum.LINKGEN.getValue().equals(feeSource)) {
                        if (!checkFormId() || EmptyUtil.isEmpty(rowInfo.getString("feenumber"))) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("第【%d】行来源是非关联生成的费用明细不能删除，请重新选择数据。", "AbstractBizBillFeeTabEdit_01", "tmc-cfm-formplugin", new Object[0]), (row + 1)));
                            e.setCancel(true);
                            break;
                        }
                    }
                }
            }
        }

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        if ("feedetail".equals(entryProp.getName())) {
            calcFeeAndRate(false);
            calcCompCostRate();
        }
    }

    private void dealOppUnitF7() {
        // The current row of the fee grid is the row the user clicked in.
        int indexRow = this.getModel().getEntryCurrentRowIndex("feedetail");
        DynamicObject rowInfo = this.getModel().getEntryRowEntity("feedetail", indexRow);
        String oppUnitType = rowInfo.getString("feeoppunittype");
        // An OTHER counterparty is typed as free text, so no basedata picker opens; for any other
        // type, clicking the "feeoppunit" basedata control programmatically opens its F7.
        if (OppUnitTypeEnum.OTHER.getValue().equals(oppUnitType)) {
            return;
        }

        BasedataEdit control = this.getControl("feeoppunit");
        control.click();
    }

    /**
     * Opens a bank account list for the current row's counterparty. Financial-institution and
     * OTHER counterparties have no list here. Suppliers and customers linked to an internal
     * organization list that organization's account banks, otherwise the counterparty's own bank
     * entries; an organization counterparty lists its own account banks. Nothing opens while no
     * counterparty is chosen.
     */
    private void dealAndShowBankInfo() {
        int indexRow = this.getModel().getEntryCurrentRowIndex("feedetail");
        DynamicObject rowInfo = this.getModel().getEntryRowEntity("feedetail", indexRow);
        String oppUnitType = rowInfo.getString("feeoppunittype");
        if (OppUnitTypeEnum.FINORGINFO.getValue().equals(oppUnitType)
                || OppUnitTypeEnum.OTHER.getValue().equals(oppUnitType)) {
            return;
        }

        DynamicObject oppUnit = rowInfo.getDynamicObject("feeoppunit");
        if (EmptyUtil.isNoEmpty(oppUnit)) {
            String oppUnitEntityType = oppUnit.getDataEntityType().getName();
            Object oppUnitId = oppUnit.getPkValue();
            //获取往来单位内部组织
            Object innerOrgId = null;
            if (StringUtils.equals(oppUnitEntityType, "bd_supplier")
                    || StringUtils.equals(oppUnitEntityType, "bd_customer")) {
                //获取内部组织
                DynamicObject innerOrg = TmcBusinessBaseHelper.getInternalOrg(oppUnit);
                if (EmptyUtil.isEmpty(innerOrg)) {
                    QFilter qFilter = new QFilter("id", "=", oppUnitId);
                    // Without an internal organization, the supplier's or customer's own bank
                    // entries are checked first, and an empty entry_bank list stops here with a
                    // tip instead of opening an empty list.
                    DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(oppUnitEntityType, "entry_bank", qFilter.toArray());
                    DynamicObjectCollection entryBankDOC = entryBankDO.getDynamicObjectCollection("entry_bank");
                    if (entryBankDOC.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请维护对应客商的银行信息。", "AbstractBizBillFeeTabEdit_02", "tmc-cfm-formplugin", new Object[0]));
                        return;
                    }
                } else {
                    innerOrgId = innerOrg.getPkValue();
                }
            }
            ListShowParameter lsp = new ListShowParameter();
            switch (oppUnitEntityType) {
                case "bd_supplier":
                    // 若当前的供应商关联内部组织，则取内部组织的银行信息，否则取供应商的银行信息
                    if (EmptyUtil.isNoEmpty(innerOrgId)) {
                        lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                    } else {
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(oppUnitId);
                    }
                    break;
                case "bd_customer":
                    if (EmptyUtil.isNoEmpty(innerOrgId)) {
                        lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                    } else {
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(oppUnitId);
                    }
                    break;
                case "bos_org":
                    lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(oppUnitId);
                    break;
                default:
            }
            // The close callback tags the result so closedCallBack hands the chosen row to
            // oppAcctBankCloseCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, OPPACCTBANK_CLOSECALLBACK);
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    /**
     * Picks the fee bill list entity from the form id. Example for the fallback: a form id
     * "xyz_contract" is split on "_" and gives "xyz_feebill". The list is narrowed by
     * getFeeNumberQFilter, which subclasses may override.
     */
    private void selectFeeBill() {
        String formId = this.getView().getFormShowParameter().getFormId();
        String entityNumber;
        if (FeeDetailEntryProp.BDIM_FEE_FORMID.contains(formId)) {
            entityNumber = "bdim_feebill";
        } else if (ProductTypeEnum.GM_PLEDGEBILL.getFormId().equals(formId)) {
            // 质押单的费用单单据标识：gm_pledgefeebill
            entityNumber = formId.replace("bill", "feebill");
        } else if (ProductTypeEnum.CFM_CREDITLIMIT.getFormId().equals(TmcBusinessBaseHelper.getBillFormId(formId))) {
            entityNumber = "creditm_feebill";
        } else {
            String[] formIdSplit = formId.split("_");
            entityNumber = formIdSplit[0] + "_feebill";
        }
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityNumber, false);
        listShowParameter.getListFilterParameter().getQFilters().add(getFeeNumberQFilter());
        listShowParameter.setCloseCallBack(new CloseCallBack(this, FEEBILL_CLOSECALLBACK));
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }

        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        switch (actionId) {
            case OPPACCTBANK_CLOSECALLBACK:
                oppAcctBankCloseCallBack(selectedRows.get(0));
                break;
            case FEEBILL_CLOSECALLBACK:
                feeBillCloseCallBack(selectedRows.get(0));
                break;
            default:
                break;
        }
    }

    /**
     * Copies the chosen fee bill into the current fee row, unless its billno is already on any row
     * of the grid. Several setValue calls fire propertyChanged, so the order matters: the currency
     * is set before the amount so the exchange rate exists when the amount is checked and the rate
     * derived; the counterparty type and unit are set before their text and bank fields, because
     * those handlers clear the text and bank values.
     */
    private void feeBillCloseCallBack(ListSelectedRow row) {
        IDataModel mode = this.getModel();
        // Whatever list entity was shown, the selected key is loaded as a "cfm_feebill".
        DynamicObject feeBill = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "cfm_feebill");
        DynamicObjectCollection feeDetailEntrys = mode.getEntryEntity("feedetail");
        String feeNumber = feeBill.getString("billno");
        List<DynamicObject> exitFeeNumber = feeDetailEntrys.stream().filter(r -> feeNumber.equals(r.getString("feenumber"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(exitFeeNumber)) {
            int indexRow = mode.getEntryCurrentRowIndex("feedetail");

            mode.setValue("feenumber", feeBill.getString("billno"), indexRow);
            mode.setValue("feecurrency", feeBill.getDynamicObject("currency"), indexRow);
            // Setting the scheme runs feeSchemeChgEvt, which may write a rate or amount from the
            // scheme; the later fee rate and fee amount writes then take precedence.
            mode.setValue("feescheme", feeBill.getDynamicObject("feescheme"), indexRow);
            mode.setValue("feetype", feeBill.getDynamicObject("feetype"), indexRow);
            mode.setValue("feepaydate", feeBill.getDate("paydate"), indexRow);
            // The fee bill's rate is copied only when the value read back for feerate is empty, so
            // a rate already present is kept.
            if (EmptyUtil.isEmpty(mode.getValue("feerate"))) {
                mode.setValue("feerate", feeBill.getBigDecimal("amountrate"), indexRow);
            }
            mode.setValue("feesettletype", feeBill.getDynamicObject("settlementtype"), indexRow);
            mode.setValue("feeacctbank", feeBill.getDynamicObject("feeacctbank"), indexRow);
            mode.setValue("feeoppunittype", feeBill.getString("oppunittype"), indexRow);
            mode.setValue("feeoppunit", feeBill.getDynamicObject("oppunit"), indexRow);
            mode.setValue("feeoppunittext", feeBill.getString("oppunittext"), indexRow);
            mode.setValue("feeoppacctbank", feeBill.getString("oppacctbank"), indexRow);
            mode.setValue("feeoppbebank", feeBill.getDynamicObject("oppbebank"), indexRow);
            mode.setValue("feeissettle", feeBill.getBoolean("issettle"), indexRow);
            // The source is written without an event, keeping the fee bill's own source on the
            // row.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "feesource", feeBill.getString("feesource"), indexRow);
            mode.setValue("feeremark", feeBill.getString("description"), indexRow);
            mode.setValue("feebillid", feeBill.getPkValue(), indexRow);
            // Written last with an event, so checkAmtChgEvt validates it against the bill's
            // remaining amount and newCalculate derives the fee rate.
            mode.setValue("feeamt", feeBill.getBigDecimal("enpayamt"), indexRow);
            // Some fee grids have no share type field, so it is written only where the entry type
            // defines "freesharetype".
            DynamicProperty shareTypeProp = feeDetailEntrys.getDynamicObjectType().getProperty("freesharetype");
            if (null != shareTypeProp) {
                mode.setValue("freesharetype", feeBill.getString("sharetype"));
            }
            // Subclass hook that runs after all standard fields are filled.
            setFeeValueAfterSelectFeeNumber(feeBill, indexRow);
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("已选择相同的费用明细[%s]，不允许重复选择。", "AbstractBizBillFeeTabEdit_10", "tmc-fbp-formplugin", new Object[0]), feeNumber));
        }
    }

    /**
     * Writes the chosen bank account into the current row. For a supplier or customer without an
     * internal organization, the selected row is one of its entry_bank rows, matched by entry key
     * to take the account number and bank. For an organization counterparty or one with an
     * internal organization, the selected primary key is a "bd_accountbanks" id, whose number
     * becomes the account and whose bank's "bebank" fills the bank field.
     */
    private void oppAcctBankCloseCallBack(ListSelectedRow row) {
        int indexRow = this.getModel().getEntryCurrentRowIndex("feedetail");
        DynamicObject rowInfo = this.getModel().getEntryRowEntity("feedetail", indexRow);
        DynamicObject oppUnit = rowInfo.getDynamicObject("feeoppunit");
        Object entryKey = row.getEntryPrimaryKeyValue();
        String entityName = oppUnit.getDataEntityType().getName();

        DynamicObject innerOrg = null;
        if ("bd_supplier".equals(entityName) || "bd_customer".equals(entityName)) {
            //获取内部组织
            innerOrg = TmcBusinessBaseHelper.getInternalOrg(oppUnit);
        }

        if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer"))
                && EmptyUtil.isEmpty(innerOrg)) {
            // The query filters on entry_bank.id, yet the loop below still compares each entry's
            // key with the selection to pick the right bank row.
            DynamicObject oppUnitDetail = TmcDataServiceHelper.loadSingle(
                    oppUnit.getDataEntityType().getName(),
                    "id,bankaccount,bank", new QFilter[]{
                            new QFilter("entry_bank.id", "=", entryKey)});
            DynamicObjectCollection entryBank = oppUnitDetail.getDynamicObjectCollection("entry_bank");
            for (DynamicObject entry : entryBank) {
                if (entry.getPkValue().equals(entryKey)) {
                    this.getModel().setValue("feeoppacctbank", entry.getString("bankaccount"), indexRow);
                    this.getModel().setValue("feeoppbebank", entry.getDynamicObject("bank"), indexRow);
                    break;
                }
            }
        } else if ("bos_org".equals(entityName) || EmptyUtil.isNoEmpty(innerOrg)) {
            DynamicObject accountBanksDO = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                    "id,bank,number", new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
            this.getModel().setValue("feeoppacctbank", accountBanksDO.getString("number"), indexRow);
            DynamicObject bankDO = accountBanksDO.getDynamicObject("bank");
            if (!EmptyUtil.isEmpty(bankDO)) {
                DynamicObject beBankDO = bankDO.getDynamicObject("bebank");
                if (!EmptyUtil.isEmpty(beBankDO)) {
                    this.getModel().setValue("feeoppbebank", beBankDO.getPkValue(), indexRow);
                }
            }
        }
    }

    /**
     * 费用率、费用金额的联动计算逻辑
     *
     * @param rowIndex
     * @param newValue
     */
    private void amtCalChgEvt(int rowIndex, BigDecimal newValue, String fieldProp) {

        Pair<String, String> amtFieldProp = getBizBillFeeAmtFieldProp();
        BigDecimal bizAmt = (BigDecimal) this.getModel().getValue(amtFieldProp.getLeft());
        if (EmptyUtil.isEmpty(bizAmt)) {
            this.getView().showTipNotification(getFiledNullTips(amtFieldProp.getRight()));
            return;
        }

        if ("feerate".equals(fieldProp)) {
            // 按费用率计算费用金额，精度取业务金额的精度
            BigDecimal feeAmt = bizAmt.multiply(newValue).divide(Constants.ONE_HUNDRED, bizAmt.scale(), RoundingMode.HALF_UP);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeamt", feeAmt, rowIndex);
        } else {
            BigDecimal feeRate = newValue.multiply(Constants.ONE_HUNDRED).divide(bizAmt, bizAmt.scale(), RoundingMode.HALF_UP);
            // A derived rate above Constants.MAX_AMOUNT is replaced by zero rather than stored.
            if (feeRate.compareTo(Constants.MAX_AMOUNT) > 0) {
                feeRate = Constants.ZERO;
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feerate", feeRate, rowIndex);
        }

    }


    /**
     * 费用率、费用金额的联动计算逻辑
     *
     * @param rowIndex
     * @param fieldProp
     */
    private void newCalculate(int rowIndex, String fieldProp) {
        Pair<String, String> amtFieldProp = getBizBillFeeAmtFieldProp();
        BigDecimal bizAmt = (BigDecimal) this.getModel().getValue(amtFieldProp.getLeft());
        if (EmptyUtil.isEmpty(bizAmt)) {
            this.getView().showTipNotification(getFiledNullTips(amtFieldProp.getRight()));
            return;
        }
        DynamicObject feeCur = (DynamicObject) this.getModel().getValue("feecurrency", rowIndex);
        if (EmptyUtil.isEmpty(feeCur)) {
            this.getView().showTipNotification(ResManager.loadKDString("费用信息中的币种不能为空。", "AbstractBizBillFeeTabEdit_04", "tmc-fbp-formplugin", new Object[0]));
            return;
        }

        BigDecimal excRate = (BigDecimal) this.getModel().getValue("excrate", rowIndex);
        if (EmptyUtil.isEmpty(excRate)) {
            this.getView().showTipNotification(ResManager.loadKDString("费用信息中的折债务币种汇率不能为空。", "AbstractBizBillFeeTabEdit_15", "tmc-fbp-formplugin", new Object[0]));
            return;
        }

        BigDecimal feeRate = (BigDecimal) this.getModel().getValue("feerate", rowIndex);
        BigDecimal feeAmt = (BigDecimal) this.getModel().getValue("feeamt", rowIndex);

        // The trigger field selects the direction, so at most one of the two flags is true per
        // call; a missing rate or amount makes both false and nothing is written.
        boolean calAmt = EmptyUtil.isNoEmpty(feeRate) && EmptyUtil.isNoEmpty(excRate) && "feerate".equals(fieldProp);
        boolean calRate = EmptyUtil.isNoEmpty(feeAmt) && EmptyUtil.isNoEmpty(excRate) && ("feeamt".equals(fieldProp) || "excrate".equals(fieldProp));

        if (calAmt) {
            // 申请金额 * 费用率 -> 折算成费用币种 -> 费用币种的精度
            BigDecimal newAmt = bizAmt.multiply(feeRate).divide(excRate, 10, RoundingMode.HALF_UP).divide(Constants.ONE_HUNDRED, bizAmt.scale(), RoundingMode.HALF_UP);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "feeamt", newAmt, rowIndex);
        }
        if (calRate) {
            // 费用金额的币种 -》 申请金额的币种的精度
            BigDecimal newRate = feeAmt.multiply(excRate).multiply(Constants.ONE_HUNDRED).divide(bizAmt, bizAmt.scale(), RoundingMode.HALF_UP);
            if (newRate.compareTo(Constants.MAX_AMOUNT) > 0) {
                newRate = Constants.ZERO;
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "feerate", newRate, rowIndex);
        }

    }

    /**
     * * 当表头金额修改，单据体中费用方案的值影响
     */
    private void headAmtChg() {
        // Re-derives every fee row from the new head amount, except on the listed letter-of-credit
        // entities. Rows with a scheme re-run the scheme logic; rows without one have both amount
        // and rate reset to 0 without events.
        String currEntity = this.getModel().getDataEntityType().getName();
        List<String> lcEntitys = Arrays.asList(ProductTypeEnum.LC_LETTER.getEntity(),
                ProductTypeEnum.LC_ARRIVAL.getEntity(), ProductTypeEnum.LC_PRESENT.getEntity(),
                ProductTypeEnum.LC_FORFAIT.getEntity(), ProductTypeEnum.LC_CHANGE.getEntity(),
                ProductTypeEnum.LC_APPLY.getEntity());
        //信用证 修改了金额不用触发重新计算
        if (lcEntitys.contains(currEntity)) {
            return;
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("feedetail");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject feeScheme = entrys.get(i).getDynamicObject("feescheme");
            if (EmptyUtil.isNoEmpty(feeScheme)) {
                this.feeSchemeChgEvt(i, feeScheme);
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeamt", 0, i);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feerate", 0, i);
            }
        }

    }

    /**
     * 当表头币种修改
     *
     * @param curreny
     */
    private void headCurrencyChg(DynamicObject curreny) {
        // Pushes the new head currency into the fee rows through setValue, so each row's exchange
        // rate is recalculated by the "feecurrency" case. On fee-number forms, rows linked to a
        // fee bill keep their own currency; on other forms every row follows the head.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("feedetail");
        boolean checkFromId = checkFormId();
        for (int i = 0; i < entrys.size(); i++) {
            String feeNumber = checkFromId ? entrys.get(i).getString("feenumber") : null;
            if (EmptyUtil.isEmpty(feeNumber)) {
                this.getModel().setValue("feecurrency", curreny, i);
            }
        }
    }

    /**
     * 费用方案修改事件
     *
     * @param rowIndex
     * @param feeScheme
     */
    private void feeSchemeChgEvt(int rowIndex, DynamicObject feeScheme) {
        // 设置费用类型
        boolean schemeNoEmpty = EmptyUtil.isNoEmpty(feeScheme);
        this.getModel().setValue("feetype", schemeNoEmpty ? feeScheme.getDynamicObject("feetype") : Integer.valueOf(0), rowIndex);
        if (schemeNoEmpty) {
            this.getModel().setValue("feeissettle", !feeScheme.getBoolean("handsettle"), rowIndex);

            String feeCalType = feeScheme.getString("feecaltype");
            BigDecimal amt = feeScheme.getBigDecimal("amountrate");
            // 方案类型
            if (FeeCalTypeEnum.ratio.getValue().equals(feeCalType)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feerate", amt, rowIndex);
                if (checkFormId()) {
                    newCalculate(rowIndex, "feerate");
                } else {
                    amtCalChgEvt(rowIndex, amt, "feerate");
                }
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeamt", amt, rowIndex);
                if (checkFormId()) {
                    newCalculate(rowIndex, "feeamt");
                } else {
                    amtCalChgEvt(rowIndex, amt, "feeamt");
                }
            }

        } else {
            this.getModel().setValue("feeissettle", false, rowIndex);
        }

        // Only this row's enable state is refreshed, locking or unlocking its fields to match the
        // new scheme.
        setFeeEntryEnableByScheme(rowIndex);
    }


    /**
     * 往来单位修改
     *
     * @param rowIndex
     */
    private void oppUnitChgEvt(int rowIndex, DynamicObject oppUnit) {
        if (EmptyUtil.isNoEmpty(oppUnit)) {
            this.getModel().setValue("feeoppunittext", oppUnit.getString("name"), rowIndex);
            //重置银行信息
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeoppacctbank", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeoppbebank", null, rowIndex);
        }
    }

    /**
     * 费用金额修改事件
     * 费用金额修改，按关联的费用明细校验正负及剩余费用金额，不符合时恢复原值
     *
     * @param rowIndex
     * @param newValue
     */
    private void checkAmtChgEvt(int rowIndex, BigDecimal oldValue, BigDecimal newValue) {
        if (EmptyUtil.isNoEmpty(this.getModel().getValue("feenumber", rowIndex))) {
            DynamicObject feeBill = TmcDataServiceHelper.loadSingle(this.getModel().getValue("feebillid", rowIndex), "cfm_feebill");
            DynamicObjectCollection entrys = feeBill.getDynamicObjectCollection("entry");
            String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
            BigDecimal allFeeAmt = entrys.stream()
                    .filter(row -> !FeeDetailSrcBillStatusEnum.NOAUDIT.getValue().equals(row.getString("srcstatus"))
                            && !row.getString("srcbillno").equals(this.getColumn(entityName, "number")))
                    .map(row -> row.getBigDecimal("feedetailamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal enPayAmt = feeBill.getBigDecimal("payamt").subtract(allFeeAmt);
            if (enPayAmt.compareTo(BigDecimal.ZERO) < 0 && newValue.compareTo(BigDecimal.ZERO) > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("所选费用明细[%s]的费用金额为负数，录入的费用金额应为负数。", "AbstractBizBillFeeTabEdit_13", "tmc-fbp-formplugin", new Object[0]), feeBill.getString("billno")));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeamt", oldValue, rowIndex);
            }
            if (enPayAmt.compareTo(BigDecimal.ZERO) > 0 && newValue.compareTo(BigDecimal.ZERO) < 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("所选费用明细[%s]的费用金额为正数，录入的费用金额应为正数。", "AbstractBizBillFeeTabEdit_14", "tmc-fbp-formplugin", new Object[0]), feeBill.getString("billno")));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeamt", oldValue, rowIndex);
            }
            if (newValue.abs().compareTo(enPayAmt.abs()) > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("录入的费用金额超过关联的费用明细[%s]的剩余费用金额。", "AbstractBizBillFeeTabEdit_09", "tmc-fbp-formplugin", new Object[0]), feeBill.getString("billno")));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeamt", oldValue, rowIndex);
            }
        }
    }

    /**
     * 费用编号修改事件
     *
     * @param rowIndex
     * @param newValue
     */
    private void numberChgEvt(int rowIndex, String newValue) {
        if (EmptyUtil.isEmpty(newValue)) {
            IDataModel mode = this.getModel();
            IFormView view = this.getView();
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feenumber", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feescheme", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feetype", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feepaydate", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feecurrency", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feerate", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feesettletype", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feeacctbank", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feeoppunittype", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feeoppunit", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feeoppunittext", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feeoppacctbank", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feeoppbebank", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feeissettle", null, rowIndex);
            this.getModel().setValue("feesource", FeeSourceEnum.LINKGEN.getValue(), rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feeremark", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feebillid", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feebillentryid", null, rowIndex);
            // 清空费用编号后，同时清空费用金额
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "feeamt", null, rowIndex);
            // 汇率重置为 1
            TmcViewInputHelper.setValWithoutPropChgEvt(view, mode, "excrate", Constants.ONE, rowIndex);
        }

    }

    /**
     * 币种修改事件
     *
     * @param rowIndex
     */
    private void currencyChgEvt(int rowIndex) {
        Pair<String, String> currencyFieldProp = getBizBillCurrencyFieldProp();
        DynamicObject headCurrency = (DynamicObject) this.getModel().getValue(currencyFieldProp.getLeft());
        DynamicObject feeCurrency = (DynamicObject) this.getModel().getValue("feecurrency", rowIndex);
        String mainOrg = this.getModel().getDataEntityType().getMainOrg();
        DynamicObject org = (DynamicObject) this.getModel().getValue(mainOrg);

        this.getModel().setValue("excrate", getExcRate(org, headCurrency, feeCurrency), rowIndex);

    }


    /**
     * 根据单据中的分录info信息加载明细数据
     */
    public void loadFeeDetail() {
        logger.info("loadFeeDetail()父类方法,执行");
        // A bill without an id has nothing linked to it, so loading stops.
        Long pkId = (Long) this.getModel().getValue("id");
        if (EmptyUtil.isEmpty(pkId)) {
            return;
        }

        QFilter feeIdFilter = new QFilter("entry.srcbillid", "=", pkId);
        QFilter feeSourceStatusFilter = new QFilter("feesource", "=", FeeSourceEnum.LINKGEN.getValue()).or(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and(new QFilter("feesource", "in", Arrays.asList(FeeSourceEnum.HAND.getValue(),
                FeeSourceEnum.BIZPATCH.getValue(),
                FeeSourceEnum.BATCHINPUT.getValue()))));
        addFeeBilIdQfilter(feeIdFilter);
        DynamicObjectCollection feeBills = QueryServiceHelper.query("cfm_feebill",
                "id,billno,org,feescheme,feetype,billstatus,paydate,currency,amountrate,payamt,"
                        + "feeacctbank,settlementtype,oppunittype,oppunit,oppunittext,oppacctbank,oppbebank,"
                        + "sharetype,issettle,feesource,"
                        + "description,entry.id,entry.producttype,entry.srcbillno,entry.srcbillid,entry.feedetailamt,entry.remark,entry.srcstatus,entry.excrate",
                new QFilter[]{feeIdFilter, feeSourceStatusFilter}, "modifytime asc");

        if (EmptyUtil.isEmpty(feeBills)) {
            return;
        }

        // The columns declared in addField and the values given in addRow are matched by position,
        // so an override of either must keep both in the same order and count.
        TableValueSetter vs = new TableValueSetter();
        addField(vs);
        for (DynamicObject feeBill : feeBills) {
            addRow(vs, feeBill);
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created between beginInit and endInit, and the changed flag read before them
        // is set back afterwards. Loading existing fee detail then does not by itself mark the
        // bill as modified.
        model.beginInit();
        boolean isDataChange = model.getDataChanged();
        // 批量向费用明细添加明细数据
        model.batchCreateNewEntryRow("feedetail", vs);
        //恢复之前的数据变更状态
        model.setDataChanged(isDataChange);
        model.endInit();
        //添加完毕后，刷新视图
        this.getView().updateView("feedetail");
    }

    /**
     * Subclass hook; returning true puts the fee bill entry's "srcbillno" into the "loanbillno"
     * column, while the default false leaves it empty.
     */
    public boolean isLoanOrCreditOrPresentFee(DynamicObject feeBill) {
        return false;
    }

    /**
     * Turns the stored product type id into the enum's value by scanning ProductTypeEnum; an id
     * that matches none, including a missing one read as "null", gives an empty string.
     */
    private String getFeeProductTypeNum(DynamicObject feeBill) {
        String productTypeId = String.valueOf(feeBill.get("entry.producttype"));

        for (ProductTypeEnum productType : ProductTypeEnum.values()) {
            if (productTypeId.equals(productType.getId())) {
                return productType.getValue();
            }
        }
        return "";
    }

    /**
     * Narrows the scheme list to schemes of the bill's org, head currency and trade type, where
     * the trade type is the product type's id parsed as a Long. The picker is cancelled with an
     * error when no product type maps to the form, or when org or head currency is empty.
     */
    private void feeSchemeF7(BeforeF7SelectEvent evt) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject currency = (DynamicObject) this.getModel().getValue(this.getBizBillCurrencyFieldProp().getLeft());

        ProductTypeEnum typeEnum = getProductTypeEnum();
        if (EmptyUtil.isEmpty(typeEnum)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该业务单据对应的产品类型不存在。", "AbstractBizBillFeeTabEdit_08", "tmc-fbp-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        if (EmptyUtil.isNoEmpty(org) && EmptyUtil.isNoEmpty(currency)) {
            QFilter qFilter = new QFilter("org", "=", org.getPkValue());
            qFilter.and("currency", "=", currency.getPkValue())
                    .and("tradetype", "=", Long.valueOf(typeEnum.getId()));
            sp.getListFilterParameter().getQFilters().add(qFilter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请先指定组织和币种。", "AbstractBizBillFeeTabEdit_03", "tmc-fbp-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

    }

    /**
     * The row is taken from the event, not from the grid's current row. Without a fee currency the
     * picker is cancelled; otherwise the list shows accounts available to the org whose status is
     * NORMAL, using id 0 when no org is set.
     */
    private void acctBankF7Evt(BeforeF7SelectEvent evt) {
        // 获取当前行索引币种
        int currRow = evt.getRow();
        DynamicObject currRowInfo = this.getModel().getEntryRowEntity("feedetail", currRow);
        DynamicObject feeCurrency = currRowInfo.getDynamicObject("feecurrency");
        if (EmptyUtil.isEmpty(feeCurrency)) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("费用信息中的币种不能为空。", "AbstractBizBillFeeTabEdit_04", "tmc-fbp-formplugin", new Object[0]));
            return;
        }

        // 账户筛选
        DynamicObject mainOrg = (DynamicObject) this.getModel().getValue("org");
        long orgId = mainOrg == null ? 0L : Long.parseLong(mainOrg.getPkValue().toString());
        QFilter qFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgId)
                .and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);

    }

    /**
     * A null row index refreshes every fee row, as done after loading; a given index refreshes
     * only that row.
     */
    private void setFeeEntryEnableByScheme(Integer rowIndex) {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("feedetail");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            if (null != rowIndex && rowIndex == i) {
                setRowEnable(rowIndex, entry);
            } else if (null == rowIndex) {
                setRowEnable(i, entry);
            }

        }
    }

    /**
     * A row with a scheme has its fee type and settle flag locked, and for either calc type both
     * "feerate" and "feeamt" are disabled too, so the scheme alone drives them. Without a scheme
     * all four fields are enabled.
     */
    private void setRowEnable(int rowIndex, DynamicObject entry) {
        DynamicObject feeScheme = entry.getDynamicObject("feescheme");
        if (EmptyUtil.isNoEmpty(feeScheme)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "feetype", "feeissettle");
            String feeCalType = feeScheme.getString("feecaltype");
            if (FeeCalTypeEnum.ratio.getValue().equals(feeCalType)) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "feerate", "feeamt");
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "feeamt", "feerate");
            }
        } else {
            this.getView().setEnable(Boolean.TRUE, rowIndex, "feetype", "feeamt", "feerate", "feeissettle");
        }
    }

    /**
     * Left holds the head amount field key used in calculations; right holds the display name put
     * into the "cannot be empty" tips.
     */
    public abstract Pair<String, String> getBizBillFeeAmtFieldProp();

    /**
     * 年计息基础，默认返回 1，子类按业务重写
     *
     * @param isShowErrorTip
     * @return
     */
    public BigDecimal getYrBasis(boolean isShowErrorTip) {
        return new BigDecimal(1);
    }

    /**
     * 期限，具体含义看不同业务的字段定义，默认返回 1，子类按业务重写
     *
     * @return
     */
    public BigDecimal getTerm(boolean isShowErrorTip) {
        return new BigDecimal(1);
    }

    /**
     * Left holds the head currency field key; right holds its display name for tips.
     */
    public abstract Pair<String, String> getBizBillCurrencyFieldProp();

    /**
     * Receives the "entry.srcbillid" filter just before loadFeeDetail queries, so an override can
     * add conditions to it; the default only logs.
     */
    public void addFeeBilIdQfilter(QFilter feeIdFilter) {
        logger.info("addFeeBilIdQfilter()方法,子类没实现,不添加过滤条件,空实现");
    }

    /**
     * Builds the localized "%s in basic information cannot be empty" tip around the given field
     * name.
     */
    private String getFiledNullTips(String tip) {
        return String.format(ResManager.loadKDString("基本信息中的%s不能为空。", "AbstractBizBillFeeTabEdit_05", "tmc-fbp-formplugin", new Object[0]), tip);
    }

    /**
     * Maps the form id to a product type; callers test the result for emptiness. A
     * letter-of-credit application whose "biztype" is "edit_card" is treated as LC_CHANGE, which
     * changes the scheme filter and the product type written on new rows.
     */
    private ProductTypeEnum getProductTypeEnum() {
        String formId = this.getView().getFormShowParameter().getFormId();
        ProductTypeEnum productEnum = ProductTypeEnum.getEnumByFormId(TmcBusinessBaseHelper.getBillFormId(formId));
        // 信用证要特殊处理
        if (ProductTypeEnum.LC_APPLY == productEnum && "edit_card".equals(this.getModel().getValue("biztype"))) {
            return ProductTypeEnum.LC_CHANGE;
        }
        return productEnum;
    }

    /**
     * 表单是否有费用编号字段
     */
    private boolean checkFormId() {
        String formId = getView().getFormShowParameter().getFormId();
        formId = TmcBusinessBaseHelper.getBillFormId(formId);
        return FeeDetailEntryProp.FEENUMER_LIST.contains(formId);
    }

    /**
     * Returns the factor turning a fee-currency amount into the head currency, taken from the
     * org's exchange table with the fee currency as source and the head currency as target. The
     * result multiplies fee amounts in newCalculate and calcFeeAndRate.
     */
    private BigDecimal getExcRate(DynamicObject org, DynamicObject headCur, DynamicObject feeCur) {
        // No head currency or the same currency gives 1. With no exchange table or no maintained
        // rate, a tip is shown and 1 is used so calculation can continue.
        if (headCur == null || headCur.getPkValue().equals(feeCur.getPkValue())) {
            return BigDecimal.ONE;
        }

        Long exchangeTableId = TmcBusinessBaseHelper.getExchageTableId(org.getLong("id"));
        if (EmptyUtil.isEmpty(exchangeTableId)) {
            this.getView().showTipNotification(ResManager.loadKDString("%s:没有在出纳初始化里维护汇率表,请维护。", "AbstractBizBillFeeTabEdit_16", "tmc-fbp-formplugin", new Object[]{org.getString("name")}));
            return BigDecimal.ONE;
        }

        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeTableId, feeCur.getLong("id"), headCur.getLong("id"), null);
        if (EmptyUtil.isNoEmpty(exchangeRate)) {
            return exchangeRate;
        }

        this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s:没有维护[%2$s]转换[%3$s]的汇率。", "AbstractBizBillFeeTabEdit_11", "tmc-fbp-formplugin", new Object[0]), org.getString("name"),
                feeCur.getString("name"), headCur.getString("name")));
        return BigDecimal.ONE;
    }

    /**
     * Declares the 21 base columns that addRow fills by position. On fee-number forms "feenumber"
     * and "excrate" are added, then "freesharetype" where the grid has that field; addRow writes
     * these extras by name.
     */
    public void addField(TableValueSetter vs) {
        vs.addField("loanbillno")
                .addField("feeproducttype")
                .addField("feescheme")
                .addField("feetype")
                .addField("feepaydate")
                .addField("feecurrency")
                .addField("feeamt")
                .addField("feerate")
                .addField("feesettletype")
                .addField("feeacctbank")
                .addField("feeoppunittype")
                .addField("feeoppunit")
                .addField("feeoppunittext")
                .addField("feeoppacctbank")
                .addField("feeoppbebank")
                .addField("feeissettle")
                .addField("feesource")
                .addField("feeremark")
                .addField("feebillnum")
                .addField("feebillid")
                .addField("feebillentryid");
        // 有费用编号字段的表单，需要关联上相应的费用编号和折算本币汇率
        if (checkFormId()) {
            vs.addField("feenumber");
            vs.addField("excrate");
        }
        // 存在部分单据体上没有分摊类型的，这里需要做一下处理
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("feedetail");
        DynamicProperty property = entryEntity.getDynamicObjectType().getProperty("freesharetype");
        if (null != property) {
            vs.addField("freesharetype");
        }
    }

    /**
     * Adds one grid row per query result row. The fee amount is the entry's "feedetailamt", the
     * share assigned to this bill, not the fee bill's total. "feebillentryid" is set only on
     * fee-number forms whose entry has a source status.
     */
    public void addRow(TableValueSetter vs, DynamicObject feeBill) {
        vs.addRow(isLoanOrCreditOrPresentFee(feeBill) ? feeBill.get("entry.srcbillno") : null,
                getFeeProductTypeNum(feeBill),
                feeBill.get("feescheme"),
                feeBill.get("feetype"),
                feeBill.get("paydate"),
                feeBill.get("currency"),
                feeBill.get("entry.feedetailamt"),
                feeBill.get("amountrate"),
                feeBill.get("settlementtype"),
                feeBill.get("feeacctbank"),
                feeBill.get("oppunittype"),
                feeBill.get("oppunit"),
                feeBill.get("oppunittext"),
                feeBill.get("oppacctbank"),
                feeBill.get("oppbebank"),
                feeBill.get("issettle"),
                feeBill.get("feesource"),
                feeBill.get("entry.remark"),
                feeBill.get("billno"),
                feeBill.get("id"),
                (checkFormId() && EmptyUtil.isNoEmpty(feeBill.get("entry.srcstatus"))) ? feeBill.get("entry.id") : null
        );
        // 有费用编号字段的表单，需要关联上相应的费用编号和折算本币汇率
        if (checkFormId()) {
            // vs.getCount() - 1 is the index of the row just added. The fee number is shown when
            // the entry has a source status or the fee bill is audited; otherwise the row stays
            // unlinked.
            vs.set("feenumber",
                    (EmptyUtil.isNoEmpty(feeBill.get("entry.srcstatus"))
                            || BillStatusEnum.AUDIT.getValue().equals(feeBill.get("billstatus")))
                            ? feeBill.get("billno")
                            : null,
                    vs.getCount() - 1);
            // The exchange rate comes from the fee bill entry, so loaded rows keep the rate stored
            // with them instead of a fresh lookup.
            vs.set("excrate",
                    feeBill.getBigDecimal("entry.excrate"),
                    vs.getCount() - 1);
        }
        // 存在部分单据体上没有分摊类型的，这里需要做一下处理
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("feedetail");
        DynamicProperty property = entryEntity.getDynamicObjectType().getProperty("freesharetype");
        if (null != property) {
            vs.set("freesharetype", feeBill.get("sharetype"), vs.getCount() - 1);
        }
    }

    /**
     * Subclass hook run by feeBillCloseCallBack after the standard fields are copied; the default
     * does nothing.
     */
    public void setFeeValueAfterSelectFeeNumber(DynamicObject feeBill, int indexRow) {
    }

    /**
     * 关联费用编号过滤条件，子类重写
     * 组织，审批状态，剩余费用金额不为0，来源不为本单据
     *
     * @return
     */
    public QFilter getFeeNumberQFilter() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String billNo = (String) this.getModel().getValue("billno");
        QFilter qFilter = new QFilter("org", "=", EmptyUtil.isNoEmpty(org) ? org.getPkValue() : null);
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("enpayamt", "!=", BigDecimal.ZERO);
        // 来源单据号不为本单据，或者没有分录
        qFilter.and(new QFilter("entry.srcbillno", "!=", billNo).or("entry", "is null", null));
        return qFilter;
    }


    /**
     * 费用明细折算本币综合费用率 有些业务需要有此字段
     */
    private void calcCompCostRate() {
        // 此单据没有该字段，直接返回
        if (EmptyUtil.isEmpty(this.getModel().getProperty("compcostrate"))) {
            return;
        }
        BigDecimal compRate = calcCompCostRate(this.getModel());
        this.getModel().setValue("compcostrate", compRate);
    }

    /**
     * 费用明细折算本币综合费用率 有些业务需要有此字段
     *
     * @return
     */
    private BigDecimal calcCompCostRate(IDataModel model) {
        // 此单据没有该字段，直接返回
        if (EmptyUtil.isEmpty(model.getProperty("compcostrate"))) {
            return null;
        }

        if (EmptyUtil.isEmpty(model.getProperty("totalfeeamount"))) {
            return null;
        }
        // 综合费用
        BigDecimal feeAmt = (BigDecimal) model.getValue("totalfeeamount");
        // 已计息金额(折算本币后)
        BigDecimal intDoneAmt = (BigDecimal) model.getValue("payinterestamount");
        // 未计息金额
        BigDecimal intFutureAmt = (BigDecimal) model.getValue("notpayinterestamount");
        // 已计息金额(折算本币后) + 未计息金额 + 综合费用
        BigDecimal totalFeeAmt = intDoneAmt.add(intFutureAmt).add(feeAmt);
        // 计息基线
        String basis = (String) model.getValue("basis");
        // 优先取续期到期日，没有续期的时候，取到期日
        Date endDate = (Date) Optional.ofNullable(model.getValue("renewalexpiredate")).orElseGet(() -> model.getValue("enddate"));
        Date startDate = (Date) model.getValue("startdate");
        // 申请金额(折算本币后金额)
        BigDecimal amount = (BigDecimal) model.getValue("amount");

        if (EmptyUtil.isAnyoneEmpty(basis, endDate, startDate, amount)) {
            return null;
        }

        // Days in the year follow the bill's day-count basis and can depend on the start and end
        // dates.
        int yearDay = TermHelper.getBasis_YearDay(startDate, endDate, BasisEnum.getEnum(basis));
        // A missing working calendar is passed as an empty array rather than null.
        DynamicObjectCollection workcalendar = (DynamicObjectCollection) model.getValue("workcalendar");
        DynamicObject[] workCalArr = new DynamicObject[0];
        if (EmptyUtil.isNoEmpty(workcalendar)) {
            workCalArr = workcalendar.toArray(new DynamicObject[0]);
        }

        // The day count uses the same basis and the working calendar; fewer than one day returns
        // null, so the division below never uses a zero divisor.
        int diffDays = TermHelper.getBasis_BetweenDay(startDate, endDate, BasisEnum.getEnum(basis), workCalArr);
        if (diffDays < 1) {
            return null;
        }

        // Rounding mode is RoundingMode.HALF_UP, and the scale is that of totalfeeamount.
        // Example: (10 + 20 + 5) × 360 × 100 ÷ (1000 × 180) = 7.00.
        return (totalFeeAmt.multiply(new BigDecimal(yearDay)).multiply(Constants.ONE_HUNDRED)).divide(amount.multiply(new BigDecimal(diffDays)), feeAmt.scale(), RoundingMode.HALF_UP);

    }

}
