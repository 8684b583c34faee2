package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Guarantee use of business bills: their business fields, creditors and guarantee contracts.
 */
public class GuaranteeUseHelper {

    // 多债权人（银团）单据：担保分录每行有自己的债权人
    private static final Set<String> MULTI_CREDITOR_ENTITIES = new HashSet<>(Arrays.asList("cfm_syndicatedloan"));

    // 多债权人单据的银团分录及其字段
    private static final String BANK_SYNC_ENTRY = "entry_banksyndicate";

    // 业务字段：逻辑名 -> 单据字段名
    private static final Map<String, String> DEFAULT_PROPS = new HashMap<>(8);

    private static final Map<String, Map<String, String>> ENTITY_PROPS = new HashMap<>(4);

    static {
        DEFAULT_PROPS.put("debtor", "org");
        DEFAULT_PROPS.put("creditor", "creditor");
        DEFAULT_PROPS.put("textcreditor", "textcreditor");
        DEFAULT_PROPS.put("bizguaranteeway", "guaranteeway");
        DEFAULT_PROPS.put("bizamount", "amount");
        DEFAULT_PROPS.put("bizcurrency", "currency");
        DEFAULT_PROPS.put("head_creditlimit", "creditlimit");
        // 信用证：担保方式为数值下拉
        Map<String, String> letterCredit = new HashMap<>(DEFAULT_PROPS);
        letterCredit.put("bizguaranteeway", "guarantee");
        ENTITY_PROPS.put("lc_lettercredit", letterCredit);
        // 银团：债权人与授信额度在银团分录上
        Map<String, String> syndicatedLoan = new HashMap<>(DEFAULT_PROPS);
        syndicatedLoan.remove("creditor");
        syndicatedLoan.remove("textcreditor");
        syndicatedLoan.remove("head_creditlimit");
        syndicatedLoan.put("entry_creditlimit", "e_creditlimit");
        ENTITY_PROPS.put("cfm_syndicatedloan", syndicatedLoan);
    }

    /**
     * The bill's field that plays the logical business field, or null when the bill has none.
     */
    public static String getBizPropName(String entityName, String bizKey) {
        Map<String, String> props = ENTITY_PROPS.get(entityName);
        String propName = (props != null ? props : DEFAULT_PROPS).get(bizKey);
        return propName != null && hasField(entityName, propName.split("\\.")[0]) ? propName : null;
    }

    // 单据头或分录上是否有该字段
    private static boolean hasField(String entityName, String field) {
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        if (properties.containsKey(field)) {
            return true;
        }
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperties().containsKey(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the bill's guarantee rows carry their own creditor (gcreditortype, gcreditor).
     */
    public static boolean getMultiCreditorFlag(String entityName) {
        return MULTI_CREDITOR_ENTITIES.contains(entityName);
    }

    /**
     * Business amount of each creditor of a multi-creditor bill, keyed by creditor type + creditor id.
     */
    public static Map<String, BigDecimal> getBankSyncMap(String entityName, IDataModel model) {
        Map<String, BigDecimal> bizAmountMap = new HashMap<>(8);
        if (getMultiCreditorFlag(entityName)) {
            for (DynamicObject row : model.getEntryEntity(BANK_SYNC_ENTRY)) {
                bizAmountMap.merge(row.getString("e_creditortype") + row.getLong("e_creditor"), row.getBigDecimal("e_amount"), BigDecimal::add);
            }
        }
        return bizAmountMap;
    }

    /**
     * The creditor and business amount of one creditor row of a multi-creditor bill, as guarantee
     * row values; empty when there is none.
     */
    public static Map<String, Object> getBankSyncMap(String entityName, IDataModel model, int rowIndex) {
        Map<String, Object> bankSyncMap = new HashMap<>(4);
        if (getMultiCreditorFlag(entityName) && rowIndex >= 0 && rowIndex < model.getEntryRowCount(BANK_SYNC_ENTRY)) {
            DynamicObject row = model.getEntryRowEntity(BANK_SYNC_ENTRY, rowIndex);
            bankSyncMap.put("gcreditortype", row.getString("e_creditortype"));
            bankSyncMap.put("gcreditor", row.getLong("e_creditor"));
            bankSyncMap.put("gcreditortext", row.getString("e_textcreditor"));
            bankSyncMap.put("gsrcbizamount", row.getBigDecimal("e_amount"));
        }
        return bankSyncMap;
    }

    /**
     * The guarantee use records of a credit limit (its guarantee rows), in row order.
     */
    public static DynamicObjectCollection getGuaranteeUseBills(long creditLimitId) {
        QFilter filter = new QFilter("gsrcbillid", QCP.equals, creditLimitId);
        return QueryServiceHelper.query("gm_guaranteeuse", "gcontract,gratio,gcomment,gcontract.currency", filter.toArray(), "id");
    }

    /**
     * What a guarantee contract still has available for the debtor org, in contract currency: its
     * amount less the debt balances of the audited uses; null when the contract does not guarantee
     * that org.
     */
    public static BigDecimal getGContractAvailableDutyAmt(long gContractId, Long orgId) {
        QFilter contractFilter = new QFilter("id", QCP.equals, gContractId);
        if (EmptyUtil.isNoEmpty(orgId)) {
            contractFilter.and("entry_guaranteedorg.b_guaranteedorg", QCP.equals, orgId);
        }
        DynamicObject contract = QueryServiceHelper.queryOne("gm_guaranteecontract", "id,amount", contractFilter.toArray());
        if (contract == null) {
            return null;
        }
        QFilter useFilter = new QFilter("gcontract", QCP.equals, gContractId).and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        BigDecimal usedAmt = QueryServiceHelper.query("gm_guaranteeuse", "gdebtbalance,gexchrate", useFilter.toArray()).stream()
                .map(u -> u.getBigDecimal("gdebtbalance").multiply(u.getBigDecimal("gexchrate")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return contract.getBigDecimal("amount").subtract(usedAmt);
    }
}
