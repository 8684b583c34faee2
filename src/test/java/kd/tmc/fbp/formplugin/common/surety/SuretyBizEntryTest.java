/*
 * Exercises the surety entry shared by several bill forms: loading linked surety bills into
 * entry_surety, filling and clearing row fields on change, keeping start date, term and expiry in
 * step, narrowing F7 lookups, and the add, hyperlink, click and save operations. setUp rebuilds
 * the in-memory store each time, so only rows made by the helpers can be loaded or offered.
 * newBill saves a header with the first org and opens it with one empty surety row.
 */
package kd.tmc.fbp.formplugin.common.surety;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.FormMetadata;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class SuretyBizEntryTest {

    private static final String F = "tst_suretybiz";
    /**
     * acct1 belongs to bank A and holds CNY, acct2 belongs to bank B with no currency; limit is a
     * limit-type variety, while sb1 and sb2 use a non-limit one.
     */
    private DynamicObject org, cur1, cur2, bankA, bankB, acct1, acct2, limit, sb1, sb2;

    @BeforeEach
    void setUp() throws Exception {
        DataStore.clear();
        FormMetadata.clearCache();
        org = DataStore.add("bos_org", "name", "O1");
        cur1 = DataStore.add("bd_currency", "name", "CNY");
        cur2 = DataStore.add("bd_currency", "name", "USD");
        bankA = DataStore.add("bd_finorginfo", "name", "Bank A");
        bankB = DataStore.add("bd_finorginfo", "name", "Bank B");
        acct1 = DataStore.add("bd_accountbanks", "bank", bankA, "company", org);
        acct1.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cur1);
        DataStore.save(acct1);
        acct2 = DataStore.add("bd_accountbanks", "bank", bankB, "company", org);
        limit = DataStore.add("fbd_investvarieties", "islimitsurety", true);
        DynamicObject normal = DataStore.add("fbd_investvarieties", "islimitsurety", false);
        sb1 = surety(normal, "800");
        sb2 = surety(normal, "300");
    }

    /**
     * Every surety bill made here has bank A, CNY, amount 1000, term 6m, start 2024-01-10 and
     * expiry 2024-07-10; only variety and surplus differ, e.g. sb1 keeps 800 and sb2 300.
     */
    private DynamicObject surety(DynamicObject variety, String surplus) throws Exception {
        return DataStore.add("fbd_suretybill", "org", org, "investvarieties", variety, "finorginfo", bankA,
                "finorgother", "A branch", "investorgtype", "bd_finorginfo", "currency", cur1, "amount", new BigDecimal(1000),
                "surplusamount", new BigDecimal(surplus), "settleaccount", acct1, "intdate", d("2024-01-10"), "term", "6m",
                "expiredate", d("2024-07-10"));
    }

    /**
     * Adds a link row to the named entry and saves the surety bill; a null source leaves
     * suretysource unset, so the loaded default can be seen.
     */
    private static void link(DynamicObject surety, String entry, String field, Object bill, String source) {
        DynamicObject row = surety.getDynamicObjectCollection(entry).addNew();
        row.set(field, bill);
        if (source != null) {
            row.set("suretysource", source);
        }
        DataStore.save(surety);
    }

    /**
     * Every date in these tests comes from here, so comparisons share the default time zone.
     */
    private static Date d(String s) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }

    private static Object pk(Object o) {
        return ((DynamicObject) o).getPkValue();
    }

    private static BillView newBill(String formId) {
        BillView v = FormHost.openBill(formId, DataStore.add(formId, "org", DataStore.rows("bos_org").get(0)).getPkValue());
        v.getModel().createNewEntryRow("entry_surety");
        return v;
    }

    /**
     * Stands in for the F7 list: keeps, in store order, the pks of the entity's rows that pass
     * every QFilter the view put on the parameter.
     */
    private static List<Object> offered(String entity, ListShowParameter p) {
        return DataStore.rows(entity).stream().filter(r -> p.getListFilterParameter().getQFilters().stream()
                .allMatch(f -> f.test(r))).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** S1: by entry.debtbillid, for a credit limit by entry_credit.creditbillid, for a payable bill by its apply bill. */
    @Test
    void storedBillsLoadLinkedSureties() {
        DynamicObject biz = DataStore.add(F, "org", org);
        // debtbillid is given the bill's pk, whereas the credit link below is given the bill
        // object itself.
        link(sb1, "entry", "debtbillid", biz.getPkValue(), "link");
        BillView v = FormHost.openBill(F, biz.getPkValue());
        IDataModel m = v.getModel();
        assertEquals(Arrays.asList(sb1.getPkValue(), bankA.getPkValue(), "6m", "link"), Arrays.asList(pk(m.getValue("suretybill", 0)),
                pk(m.getValue("suretyfinorg", 0)), m.getValue("suretyterm", 0), m.getValue("suretysource", 0)));
        assertFalse(v.isEnable("suretyamount", 0));
        assertTrue(v.isEnable("suretybill", 0));
        // Filling rows during load must not mark the model as changed.
        assertFalse(m.getDataChanged());

        DynamicObject cl = DataStore.add("cfm_creditlimit", "org", org);
        link(sb2, "entry_credit", "creditbillid", cl, null);
        m = FormHost.openBill("cfm_creditlimit", cl.getPkValue()).getModel();
        // The credit link was saved without a source, so the loaded row shows "hand".
        assertEquals(Arrays.asList(sb2.getPkValue(), "hand"), Arrays.asList(pk(m.getValue("suretybill", 0)), m.getValue("suretysource", 0)));

        DynamicObject apply = DataStore.add("cdm_payablebill_apply");
        link(sb2, "entry", "debtbillid", apply.getPkValue(), "apply");
        // The payable bill has no link of its own; its surety is found through sourcebillid, which
        // points at the apply bill.
        m = FormHost.openBill("cdm_payablebill", DataStore.add("cdm_payablebill", "sourcebillid", apply.getPkValue()).getPkValue()).getModel();
        assertEquals(Arrays.asList(sb2.getPkValue(), "apply"), Arrays.asList(pk(m.getValue("suretybill", 0)), m.getValue("suretysource", 0)));
    }

    /** S2 */
    @Test
    void choosingSuretyBillFillsRowAndChangesClearDependents() throws Exception {
        BillView v = newBill(F);
        IDataModel m = v.getModel();
        ComboEdit type = v.getControl("suretyinvestorgtype");
        // A fresh row defaults to source "hand" and three investor-org types; choosing a surety
        // bill adds a fourth.
        assertEquals(Arrays.asList("hand", 3), Arrays.asList(m.getValue("suretysource", 0), type.getComboItems().size()));
        v.postBack("suretybill", 0, sb1.getPkValue());
        assertEquals(4, type.getComboItems().size());
        assertEquals(Arrays.asList("A branch", acct1.getPkValue(), cur1.getPkValue(), "6m", d("2024-07-10"), cur1.getPkValue()),
                Arrays.asList(m.getValue("suretyfinorgother", 0), pk(m.getValue("suretyaccount", 0)), pk(m.getValue("suretycurrency", 0)),
                        m.getValue("suretyterm", 0), m.getValue("suretyexpiredate", 0), pk(m.getValue("suretycur"))));
        assertEquals(0, new BigDecimal(800).compareTo((BigDecimal) m.getValue("suretysurplusamount", 0)));
        assertFalse(v.isEnable("suretyterm", 0));

        m.createNewEntryRow("entry_surety");
        // Choosing sb1 again on a second row is refused: the cell is cleared and a tip is shown.
        v.postBack("suretybill", 1, sb1.getPkValue());
        assertNull(m.getValue("suretybill", 1));
        assertEquals(Arrays.asList("已选择过该保证金，请重新选择。"), v.getTips());

        // A new fin org clears the account and copies the bank name into suretyfinorgother; a new
        // currency clears the account, and a new investor-org type clears both org fields.
        v.postBack("suretyfinorg", 0, bankB.getPkValue());
        assertEquals(Arrays.asList(null, "Bank B"), Arrays.asList(m.getValue("suretyaccount", 0), m.getValue("suretyfinorgother", 0)));
        m.setValue("suretyaccount", acct2, 0);
        v.postBack("suretycurrency", 0, cur2.getPkValue());
        assertNull(m.getValue("suretyaccount", 0));
        v.postBack("suretyinvestorgtype", 0, "bd_customer");
        assertEquals(Arrays.asList(null, null), Arrays.asList(m.getValue("suretyfinorg", 0), m.getValue("suretyfinorgother", 0)));
    }

    /** Start date, term and expiry date follow each other; a malformed term is refused. */
    @Test
    void termAndDatesRoundTrip() throws Exception {
        BillView v = newBill(F);
        IDataModel m = v.getModel();
        v.postBack("suretyterm", 0, "6m");
        v.postBack("suretyintdate", 0, d("2024-02-10"));
        // 2024-02-10 plus 6m gives 2024-08-10, and the expiry picker cannot go below the day after
        // the start.
        assertEquals(d("2024-08-10"), m.getValue("suretyexpiredate", 0));
        assertEquals(d("2024-02-11"), ((DateEdit) v.getFlexControl("suretyexpiredate", 0)).getMinDate());
        v.postBack("suretyexpiredate", 0, d("2024-05-20"));
        // 2024-02-10 to 2024-05-20 is three months to 2024-05-10 plus ten days, hence 3m10d.
        assertEquals("3m10d", m.getValue("suretyterm", 0));
        v.postBack("suretyterm", 0, "1y");
        assertEquals(d("2025-02-10"), m.getValue("suretyexpiredate", 0));
        v.postBack("suretyterm", 0, "1x");
        // "1x" does not parse, so term and expiry keep their earlier values, one tip is added and
        // the term cell is listed among the updated views.
        assertEquals(Arrays.asList("1y", d("2025-02-10"), 1), Arrays.asList(m.getValue("suretyterm", 0),
                m.getValue("suretyexpiredate", 0), v.getTips().size()));
        assertTrue(v.getUpdatedViews().contains("suretyterm:0"));
    }

    /** S3: accounts of the fin org, currency and company; non-limit surety bills of the org covering the money. */
    @Test
    void f7sNarrowAccountsAndSuretyBills() {
        BillView v = newBill(F);
        IDataModel m = v.getModel();
        m.setValue("suretymoney", new BigDecimal(500));
        m.setValue("suretyinvestorgtype", "bd_finorginfo", 0);
        m.setValue("suretyfinorg", bankA, 0);
        m.setValue("suretycurrency", cur1, 0);
        // Only acct1 matches bank A, CNY and the org; acct2 has the other bank and no currency.
        assertEquals(Arrays.asList(acct1.getPkValue()), offered("bd_accountbanks", v.f7("suretyaccount", 0)));
        ListShowParameter p = v.f7("suretybill", 0);
        assertFalse(p.isMultiSelect());
        // With 500 needed, sb1's surplus of 800 qualifies and sb2's 300 does not.
        assertEquals(Arrays.asList(sb1.getPkValue()), offered("fbd_suretybill", p));
    }

    /** A credit limit is offered limit-type surety bills without a credit link or with closed ones only. */
    @Test
    void creditLimitF7OffersFreeLimitSureties() throws Exception {
        DynamicObject open = DataStore.add("cfm_creditlimit", "isclose", false);
        DynamicObject closed = DataStore.add("cfm_creditlimit", "isclose", true);
        DynamicObject free = surety(limit, "800");
        DynamicObject busy = surety(limit, "800");
        DynamicObject done = surety(limit, "800");
        link(busy, "entry_credit", "creditbillid", open, null);
        link(done, "entry_credit", "creditbillid", closed, null);
        BillView v = newBill("cfm_creditlimit");
        // free has no credit link and done links only a closed limit, so both are offered; busy
        // links an open limit, and sb1 and sb2 are not limit-type.
        assertEquals(Arrays.asList(free.getPkValue(), done.getPkValue()), offered("fbd_suretybill", v.f7("suretybill", 0)));
    }

    /** S4 */
    @Test
    void operationsClicksAndHyperlink() {
        // With a null pk the bill starts with no surety row, so the first add makes the only row
        // allowed.
        BillView v = FormHost.openBill(F, null);
        IDataModel m = v.getModel();
        assertTrue(v.invokeOperation("addsuretyentry").isSuccess());
        assertFalse(v.isEnable("suretyamount", 0));
        assertFalse(v.invokeOperation("addsuretyentry").isSuccess());
        assertEquals(1, m.getEntryRowCount("entry_surety"));
        v.hyperLink("suretybill", 0);
        // The one-row tip from the refused add comes first, then the not-found tip from the
        // hyperlink on an empty cell.
        assertEquals(Arrays.asList("只能添加一条保证金记录。", "您所查询的数据不存在，请检查后再进行操作。"), v.getTips());

        v.postBack("suretybill", 0, sb1.getPkValue());
        v.hyperLink("suretybill", 0);
        BillShowParameter p = (BillShowParameter) v.getShownForms().get(0);
        assertEquals(Arrays.asList("fbd_suretybill", sb1.getPkValue(), OperationStatus.VIEW), Arrays.asList(p.getFormId(), p.getPkId(), p.getStatus()));
        v.click("suretyfinorgother");
        assertEquals("bd_finorginfo", ((ListShowParameter) v.getShownForms().get(1)).getBillFormId());
        m.setValue("suretyinvestorgtype", "other", 0);
        v.click("suretyfinorgother");
        // With type "other" the click opens nothing, so the count of shown forms stays at two.
        assertEquals(2, v.getShownForms().size());

        OperateOption option = OperateOption.create();
        assertTrue(v.invokeOperation("save", option).isSuccess());
        assertEquals(F, option.getVariables().get("formId"));
        m.createNewEntryRow("entry_surety");
        // A second surety row makes save fail.
        assertFalse(v.invokeOperation("save").isSuccess());
    }
}
