package kd.tmc.fbp.common.helper;

import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Bank lists to pick a counterparty's bank account from.
 */
public class ListConstructorHelper {

    /**
     * The bank accounts (bd_accountbanks) of an org; a chosen row's pk is the account's id.
     */
    public static ListShowParameter getAccountbanksInfoShowParameter(Object orgId) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bd_accountbanks", true);
        lsp.getListFilterParameter().getQFilters()
                .add(TmcAccountHelper.getAccountBankFilterByOrg(Long.parseLong(String.valueOf(orgId))));
        return lsp;
    }

    /**
     * The bank entries (entry_bank) of a supplier; a chosen row's entry pk is the bank entry's id.
     */
    public static ListShowParameter getSupplierBankInfoShowParameter(Object supplierId) {
        return getBankEntryShowParameter("bd_supplier", supplierId);
    }

    /**
     * The bank entries (entry_bank) of a customer; a chosen row's entry pk is the bank entry's id.
     */
    public static ListShowParameter getCustomerBankInfoShowParameter(Object customerId) {
        return getBankEntryShowParameter("bd_customer", customerId);
    }

    private static ListShowParameter getBankEntryShowParameter(String entity, Object id) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entity, true);
        lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "=", id));
        return lsp;
    }
}
