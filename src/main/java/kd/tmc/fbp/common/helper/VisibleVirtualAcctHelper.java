package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * Filters that keep virtual bank accounts out of pickers and lists. Each call gives a new filter.
 */
public class VisibleVirtualAcctHelper {

    /**
     * On bd_accountbanks: accounts that are not virtual.
     */
    public static QFilter notVirtualAcctQf() {
        return new QFilter("isvirtual", "=", false);
    }

    /**
     * On the bank (bd_finorginfo): banks that are not virtual.
     */
    public static QFilter notVirtualBankQf() {
        return new QFilter("isvirtual", "=", false);
    }

    /**
     * On a bill with an accountbank field: bills whose account is not virtual.
     */
    public static QFilter notVirtualAcctToBillQf() {
        return new QFilter("accountbank.isvirtual", "=", false);
    }
}
