/*
 * Keeps the guarantee entry grid "entry_gcontract" in step with the credit limit chosen on the
 * bill. A change to the head or entry credit limit field triggers this, as does a change to
 * "synccreditlimit"; the two credit limit field names are resolved per bill type through
 * GuaranteeUseHelper. On such a change, rows carried in by the old limit's guarantee usage are
 * deleted, and one row is created for each guarantee usage of the new limit, with contract, ratio,
 * amount, comment and exchange rate. After binding and after each change, rows whose
 * gcreditguarantee flag is set have contract, rate and comment locked, and beforeDeleteRow refuses
 * to delete them. A page cache flag lets the plugin's own deletion get past that guard.
 */
package kd.tmc.fbp.formplugin.common.guaranteeuse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 授信额度带出担保信息FormPlugin
 **/
public class CreditLimitLinkGuaranteePlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setEnable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read; its row index places the creditor values
        // for an entry-level credit limit.
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIdx = e.getChangeSet()[0].getRowIndex();
        String entityName = this.getModel().getDataEntityType().getName();
        String creditLimitProp = GuaranteeUseHelper.getBizPropName(entityName, "head_creditlimit");
        String entryCreditLimitProp = GuaranteeUseHelper.getBizPropName(entityName, "entry_creditlimit");
        String bizAmountProp = GuaranteeUseHelper.getBizPropName(entityName, "bizamount");

        if (propertyName.equals(creditLimitProp) || propertyName.equals(entryCreditLimitProp) || propertyName.equals("synccreditlimit")) {
            // When the bill has a synccreditlimit property and it holds a value, amounts are split
            // from "syncdrawamount" instead of the bill's business amount field.
            bizAmountProp = EmptyUtil.isNoEmpty(this.getModel().getProperty("synccreditlimit")) && EmptyUtil.isNoEmpty(getModel().getValue("synccreditlimit")) ?
                    "syncdrawamount" : bizAmountProp;
            // 授信使用与授信字段相同的反显
            Map<String, Object> bankSyncMap = GuaranteeUseHelper.getBankSyncMap(entityName, getModel(), rowIdx);
            // 删除旧的授信额度带出的明细
            if (EmptyUtil.isNoEmpty(oldValue)) {
                // Guarantee usage recorded against the previous credit limit identifies which grid
                // rows it carried in.
                DynamicObjectCollection guaranteeUseBills = GuaranteeUseHelper.getGuaranteeUseBills(((DynamicObject) oldValue).getLong("id"));
                if (EmptyUtil.isNoEmpty(guaranteeUseBills)) {
                    // 待删除指标明细
                    Set<Long> gContractIds = guaranteeUseBills.stream().map(o -> o.getLong("gcontract")).collect(Collectors.toSet());
                    List<Integer> removeIndexes = new ArrayList<>();
                    // A row is marked for removal when its contract came from the old limit. When
                    // bank sync data exists, its creditor type and creditor must also match the
                    // sync values, so rows of other creditors for the same contract stay.
                    for (int index = 0; index < this.getModel().getEntryRowCount("entry_gcontract"); index++) {
                        DynamicObject gContract = (DynamicObject) this.getModel().getValue("gcontract", index);
                        if (null != gContract && gContractIds.contains(gContract.getLong("id"))) {
                            if (!bankSyncMap.isEmpty()) {
                                String creditorType = (String) this.getModel().getValue("gcreditortype", index);
                                Long creditor = (Long) this.getModel().getValue("gcreditor", index);
                                if (EmptyUtil.isNoEmpty(creditorType) && creditorType.equals(bankSyncMap.get("gcreditortype")) && null != creditor && creditor.equals(bankSyncMap.get("gcreditor"))) {
                                    removeIndexes.add(index);
                                }
                            } else {
                                removeIndexes.add(index);
                            }
                        }
                    }
                    // Set before deleting so that beforeDeleteRow lets flagged rows go;
                    // beforeDeleteRow resets the flag to "no" when it consumes it.
                    this.getView().getPageCache().put("isDeleteGuaranteeEntry", "yes");
                    // Indexes are collected in ascending order and deleted in a single call, so no
                    // index shifts in between.
                    this.getModel().deleteEntryRows("entry_gcontract", removeIndexes.stream().mapToInt(Integer::intValue).toArray());
                }
            }
            // 授信额度占用为空则不走后续逻辑
            if (EmptyUtil.isNoEmpty(newValue)) {
                // 贷款申请中的贷款法人必须等于结算中心，才反显数据
                if ("cfm_loan_apply".equals(entityName) && !CreditorTypeEnum.isSettleCenter((String) getModel().getValue("creditortype"))) {
                    // For a loan application whose creditor type is not a settlement centre,
                    // processing stops here: old rows are already removed, no new rows are added,
                    // and setEnable is not called.
                    return;
                }
                // 获取授信合同所选授信的占用单
                DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill((Long) this.getModel().getValue("id"), entityName);
                // 如果是贷款合同，需要找到对应的贷款申请
                if ("cfm_loancontract_bl_l".equals(entityName) || "cfm_loancontract_ic_l".equals(entityName) || "cfm_loancontractbill".equals(entityName) || "fl_leasecontractbill".equals(entityName)) {
                    // For these contract types the loan application with the bill's lenderapplyno
                    // is looked up. If one is found, its credit use bill replaces the one found
                    // for this bill; otherwise the bill's own is kept.
                    QFilter qFilter = new QFilter("billno", "=", this.getModel().getValue("lenderapplyno"));
                    DynamicObject loanApplyDo = TmcDataServiceHelper.loadSingle("cfm_loan_apply", qFilter.toArray());
                    if (EmptyUtil.isNoEmpty(loanApplyDo)) {
                        creditUseBill = CreditLimitServiceHelper.getCreditUseBill(loanApplyDo.getLong("id"), "cfm_loan_apply");
                    }
                }
                // 获取授信额度对应的担保明细信息
                DynamicObjectCollection guaranteeUseBills = GuaranteeUseHelper.getGuaranteeUseBills(((DynamicObject) newValue).getLong("id"));
                // A new limit with no guarantee usage adds no rows.
                if (EmptyUtil.isNoEmpty(guaranteeUseBills)) {
                    createNewEntryRow(guaranteeUseBills, creditUseBill, bizAmountProp, bankSyncMap);
                }
            }
            // Re-locks flagged rows after rows were deleted or added.
            setEnable();
        }
    }

    /**
     * Only locks rows that are flagged; rows without the flag are never re-enabled here. The
     * unboxing cast expects a non-null flag on every row.
     */
    protected void setEnable() {
        for (int rowIndex = 0; rowIndex < this.getModel().getEntryRowCount("entry_gcontract"); rowIndex++) {
            if ((boolean) this.getModel().getValue("gcreditguarantee", rowIndex)) {
                this.getView().setEnable(false, rowIndex, new String[]{"gcontract", "gexchrate", "gcomment"});
            }
        }
    }

    /**
     * Adds one grid row per guarantee usage, in order. Each row's ratio is gratio, scaled by
     * creditratio/100 when a credit use bill exists. Its amount is the base amount times that
     * ratio, divided by 100 and rounded half-up to the business currency's amtprecision. Bank sync
     * data, when present, replaces the base amount with gsrcbizamount and fills the creditor
     * fields.
     */
    protected void createNewEntryRow(DynamicObjectCollection guaranteeUseBills, DynamicObject creditUseBill, String bizAmountProp, Map<String, Object> bankSyncMap) {
        BigDecimal bizAmount = (BigDecimal) this.getModel().getValue(bizAmountProp);
        if (!bankSyncMap.isEmpty()) {
            bizAmount = (BigDecimal) bankSyncMap.get("gsrcbizamount");
        }
        DynamicObject bizCcy = (DynamicObject) this.getModel().getValue(GuaranteeUseHelper.getBizPropName(this.getModel().getDataEntityType().getName(), "bizcurrency"));
        // 业务币别精度
        int scale = EmptyUtil.isNoEmpty(bizCcy) ? bizCcy.getInt("amtprecision") : 6;
        // 总比例
        BigDecimal sumRatio = guaranteeUseBills.stream().map(g -> g.getBigDecimal("gratio")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 本次新增总金额
        BigDecimal sumAmount = BigDecimal.ZERO;
        if (EmptyUtil.isNoEmpty(creditUseBill)) {
            // Recomputes the total with each ratio scaled. For example, ratios 60 and 40 with
            // creditratio 50 give a total of 50, so the last-row remainder rule does not apply.
            sumRatio = guaranteeUseBills.stream().map(g -> g.getBigDecimal("gratio").multiply(creditUseBill.getBigDecimal("creditratio")).divide(Constants.ONE_HUNDRED)).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        for (int i = 0; i < guaranteeUseBills.size(); i++) {
            DynamicObject guaranteeUseBill = guaranteeUseBills.get(i);
            int index = this.getModel().createNewEntryRow("entry_gcontract");
            this.getModel().setValue("gcontract", guaranteeUseBill.get("gcontract"), index);
            if (!bankSyncMap.isEmpty()) {
                this.getModel().setValue("gcreditortype", bankSyncMap.get("gcreditortype"), index);
                this.getModel().setValue("gcreditor", bankSyncMap.get("gcreditor"), index);
                this.getModel().setValue("gcreditortext", bankSyncMap.get("gcreditortext"), index);
            }

            BigDecimal gRatio = guaranteeUseBill.getBigDecimal("gratio");
            if (EmptyUtil.isNoEmpty(creditUseBill)) {
                gRatio = gRatio.multiply(creditUseBill.getBigDecimal("creditratio")).divide(Constants.ONE_HUNDRED);
            }
            this.getModel().setValue("gratio", gRatio, index);

            // When the total ratio is exactly 100, the last row takes the remainder to absorb
            // rounding. For example, base 100.01 at scale 2 with ratios 33.33, 33.33 and 33.34
            // gives 33.33, 33.33 and then 100.01 - 66.66 = 33.35. Otherwise each row is rounded on
            // its own, so 1000 at ratios 30 and 20 gives 300 and 200.
            BigDecimal gAmount;
            // 总比例为100时，最后一行取差额，避免尾差
            if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == guaranteeUseBills.size() - 1) {
                // 按总额确认本次金额
                gAmount = bizAmount.subtract(sumAmount);
            } else {
                gAmount = bizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP);
                sumAmount = sumAmount.add(gAmount);
            }
            this.getModel().setValue("gamount", gAmount, index);
            this.getModel().setValue("gcomment", guaranteeUseBill.get("gcomment"), index);

            // 业务币别与担保合同币别不同时取汇率
            Long gCcyId = guaranteeUseBill.getLong("gcontract.currency");
            // A missing business currency counts as the same currency, so the rate is 1.
            boolean diffCurrency = (null != bizCcy) && !gCcyId.equals(bizCcy.getPkValue());
            BigDecimal rate;
            if (diffCurrency) {
                // Uses the debtor property resolved for this bill type; if it is empty, the raw
                // "debtor" value is read as a Long id.
                String gOrgPropName = GuaranteeUseHelper.getBizPropName(this.getModel().getDataEntityType().getName(), "debtor");
                //币别组织/申请单位
                DynamicObject company = (DynamicObject) this.getModel().getValue(gOrgPropName);
                Long debtorId;
                if (EmptyUtil.isNoEmpty(company)) {
                    debtorId = company.getLong("id");
                } else {
                    debtorId = (Long) this.getModel().getValue("debtor");
                }
                //申请单汇率币别是担保合同币别
                rate = TmcBusinessBaseHelper.getExchangeRate(bizCcy.getLong("id"), gCcyId, debtorId, DateUtils.getCurrentDate());
            } else {
                rate = BigDecimal.ONE;
            }
            this.getModel().setValue("gexchrate", rate, index);
        }
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // A deletion already cancelled by another handler is left alone.
        if (e.isCancel()) {
            return;
        }
        if ("entry_gcontract".equals(e.getEntryProp().getName())) {
            // 通过授信额度带出的删除
            if ("yes".equals(this.getView().getPageCache().get("isDeleteGuaranteeEntry"))) {
                this.getView().getPageCache().put("isDeleteGuaranteeEntry", "no");
                return;
            }
            // A single flagged row among the selected rows cancels the whole deletion and shows
            // the tip once.
            for (int rowIndex : e.getRowIndexs()) {
                if ((boolean) this.getModel().getValue("gcreditguarantee", rowIndex)) {
                    this.getView().showTipNotification(ResManager.loadKDString("授信携带过来的担保信息不可以删除。", "CreditLimitLinkGuaranteePlugin_0", "tmc-fbp-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }
}
