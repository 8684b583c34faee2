package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Credit limit use of business bills.
 */
public class CreditLimitServiceHelper {

    // 授信占用单
    private static final String CREDIT_USE_ENTITY = "cfm_credituse";

    /**
     * The credit use record of a business bill, or null; its creditratio is the share (%) of the
     * bill that the credit limit covers.
     */
    public static DynamicObject getCreditUseBill(Long bizBillId, String entityName) {
        QFilter filter = new QFilter("srcbillid", QCP.equals, bizBillId).and("srcbilltype", QCP.equals, entityName);
        return QueryServiceHelper.queryOne(CREDIT_USE_ENTITY, "id,creditratio", filter.toArray());
    }
}
