package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Business base data shared by the bill plug-ins: base forms, internal orgs, exchange rates.
 */
public class TmcBusinessBaseHelper {

    /**
     * The bill form that {@code formId} extends, followed to the root; the id itself when it
     * extends none.
     */
    public static String getBillFormId(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        String baseFormId = type == null ? null : type.getBaseFormId();
        return EmptyUtil.isEmpty(baseFormId) ? formId : getBillFormId(baseFormId);
    }

    /**
     * The internal org ({@code internal_company}) a customer or supplier stands for, or null.
     */
    public static DynamicObject getInternalOrg(DynamicObject supplierOrCustomer) {
        DynamicObject partner = TmcDataServiceHelper.loadSingleFromCache(supplierOrCustomer.getPkValue(),
                supplierOrCustomer.getDataEntityType().getName(), "id,internal_company");
        return partner == null ? null : partner.getDynamicObject("internal_company");
    }

    /**
     * The id of the org's exchange-rate table ({@code exratetable}); null or 0 when none.
     */
    public static Long getExchageTableId(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "exratetable",
                new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null ? null : org.getLong("exratetable");
    }

    /**
     * The rate converting {@code fromCurrencyId} into {@code toCurrencyId} in the org's
     * exchange-rate table on {@code date}; null when the org has no table or the table no rate.
     */
    public static BigDecimal getExchangeRate(Long fromCurrencyId, Long toCurrencyId, Long orgId, Date date) {
        Long tableId = orgId == null ? null : getExchageTableId(orgId);
        if (EmptyUtil.isEmpty(tableId)) {
            return null;
        }
        return BaseDataServiceHelper.getExchangeRate(tableId, fromCurrencyId, toCurrencyId, date);
    }
}
