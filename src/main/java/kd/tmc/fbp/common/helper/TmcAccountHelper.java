package kd.tmc.fbp.common.helper;

import java.util.Collections;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Bank accounts of orgs.
 */
public class TmcAccountHelper {

    /**
     * Filter on bd_accountbanks: the accounts visible to (usable by) the org.
     */
    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", Collections.singletonList(orgId), true);
    }
}
