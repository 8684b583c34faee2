/*
 * Drives the fee-detail tab plugin on loan bills (cfm_loanbill) and lc_arrival bills through
 * postBack, clicks, F7 pickers, child-form results and operations, then asserts on row values,
 * totals, tips and the forms shown. seed stores an org with exchange table 9, CNY and USD with
 * two-decimal precision, a USD-to-CNY rate of 7, a ratio scheme of 2 and a fixed scheme of 50 with
 * hand settlement, and a loan bill of 1000 with interest amounts, a 30_360 basis and start and end
 * dates. feeBill and use build fee bills and their source rows pointing back at a business bill,
 * and openWithRow opens a form holding one new fee row. Plugin only names the head amount and
 * currency fields.
 */
package kd.tmc.fbp.formplugin.common.feedetail;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.FormMetadata;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;

class FeeTabEditTest {

    /**
     * The second element of each pair is the caption used in tips, which is why the missing-amount
     * and missing-currency tips in newEntryFeeNeedsAmountCurrencyAndOrg contain 金额 and 币种.
     */
    public static class Plugin extends AbstractBizBillFeeTabEdit {
        public Pair<String, String> getBizBillFeeAmtFieldProp() {
            return Pair.of("amount", "金额");
        }

        public Pair<String, String> getBizBillCurrencyFieldProp() {
            return Pair.of("currency", "币种");
        }
    }

    static final String LB = "cfm_loanbill", LC = "lc_arrival", FB = "cfm_feebill";
    DynamicObject org, cny, usd, ratio, fixed, bill;

    static BigDecimal n(String v) {
        return new BigDecimal(v);
    }

    static Date day(String d) {
        return java.sql.Date.valueOf(d);
    }

    @BeforeEach
    void seed() {
        DataStore.clear();
        FormMetadata.clearCache();
        // exratetable 9 links the org to the bd_exrate row below, so a USD fee on this org's CNY
        // bill gets rate 7.
        org = DataStore.add("bos_org", "name", "O1", "exratetable", 9L);
        cny = DataStore.add("bd_currency", "name", "CNY", "amtprecision", 2);
        usd = DataStore.add("bd_currency", "name", "USD", "amtprecision", 2);
        DataStore.add("bd_exrate", "exctable", 9L, "orgcur", usd.getPkValue(), "cur", cny.getPkValue(),
                "excval", n("7"), "effectdate", day("2020-01-01"));
        // Ratio scheme: fee = head amount × 2 / 100, e.g. 1000 gives 20.00 and 2000 gives 40.00.
        ratio = DataStore.add("cfm_feescheme", "org", org, "currency", cny, "tradetype", 3L, "feecaltype", "ratio",
                "amountrate", n("2"));
        // Fixed scheme: the fee stays 50 and the rate follows it, 50 / 1000 × 100 = 5.00 and 2.50
        // once the amount is 2000.
        fixed = DataStore.add("cfm_feescheme", "org", org, "currency", cny, "tradetype", 3L, "feecaltype", "amount",
                "amountrate", n("50"), "handsettle", true);
        bill = DataStore.add(LB, "billno", "LB1", "billstatus", "A", "org", org, "currency", cny, "amount",
                n("1000.00"), "payinterestamount", 10, "notpayinterestamount", 20, "basis", "30_360",
                "startdate", day("2024-01-01"), "enddate", day("2024-07-01"));
    }

    /**
     * payamt and enpayamt start equal; f4 lowers enpayamt to show that the amount carried into a
     * picked row is enpayamt.
     */
    DynamicObject feeBill(String no, String status, String source, DynamicObject cur, String payamt) {
        return DataStore.add(FB, "billno", no, "org", org, "billstatus", status, "feesource", source,
                "currency", cur, "payamt", n(payamt), "enpayamt", n(payamt), "modifytime", new Date(DataStore.newId()));
    }

    /**
     * Appends a source row pointing at billId and saves, returning the saved fee bill so calls can
     * be chained on the same bill.
     */
    static DynamicObject use(DynamicObject fb, Object billId, String billNo, String srcStatus, String amt, String rate) {
        DynamicObject e = fb.getDynamicObjectCollection("entry").addNew();
        e.set("srcbillid", billId);
        e.set("srcbillno", billNo);
        e.set("srcstatus", srcStatus);
        e.set("feedetailamt", n(amt));
        e.set("excrate", n(rate));
        return DataStore.save(fb);
    }

    /** A bill form with one fee row in the head currency, linked-generated. */
    BillView openWithRow(String form) {
        // For the loan form it reopens the seeded bill; for any other form it first stores a
        // minimal bill of 1000 in CNY for the org.
        BillView v = FormHost.openBill(form, form.equals(LB) ? bill.getPkValue()
                : DataStore.add(form, "billno", "X", "org", org, "currency", cny, "amount", n("1000.00")).getPkValue());
        // f5 asserts the defaults of this row: head currency, source "linkgen" and product type
        // "loanbill".
        v.getModel().createNewEntryRow("feedetail");
        return v;
    }

    static Object val(BillView v, String key, int row) {
        return v.getModel().getValue(key, row);
    }

    static void eq(String expected, Object actual) {
        assertEquals(0, n(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    /**
     * Only FB1 (linkgen, status A) and FB2 (hand, status C) are loaded; FB3, a hand bill still at
     * status A, is not. Rates: 30 / 1000 × 100 = 3.00 for FB1, and 10 × 7 / 1000 × 100 = 7.00 for
     * FB2 in USD. Total: 30 + 10 × 7 = 100, and 100 / 1000 × 100 = 10.00.
     */
    @Test
    void f1LoadsFeeRowsAndTotalsWithoutMarkingTheBillChanged() {
        Object id = bill.getPkValue();
        DynamicObject linked = use(feeBill("FB1", "A", "linkgen", cny, "100"), id, "LB1", "noaudit", "30", "1");
        linked.set("feescheme", fixed);
        DataStore.save(linked);
        use(feeBill("FB2", "C", "hand", usd, "100"), id, "LB1", "", "10", "7");
        use(feeBill("FB3", "A", "hand", cny, "100"), id, "LB1", "", "99", "1");
        BillView v = FormHost.openBill(LB, id);
        IDataModel m = v.getModel();
        assertEquals(2, m.getEntryEntity("feedetail").size());
        assertEquals("FB1", val(v, "feenumber", 0));
        assertEquals("FB2", val(v, "feenumber", 1));
        eq("3.00", val(v, "feerate", 0));
        eq("7.00", val(v, "feerate", 1));
        eq("100.00", m.getValue("totalfeeamount"));
        eq("10.00", m.getValue("generalfeerate"));
        eq("26.00", m.getValue("compcostrate"));
        // The linked row's fee amount is locked while the hand row stays editable.
        assertFalse(v.isEnable("feeamt", 0));
        assertTrue(v.isEnable("feeamt", 1));
        assertEquals(4, ((ComboEdit) v.getControl("feesource")).getComboItems().size());

        // With the stored totals equal to the computed ones, loading the bill leaves it unchanged.
        DynamicObject stored = DataStore.load(LB, id);
        stored.set("totalfeeamount", n("100"));
        stored.set("generalfeerate", n("10"));
        stored.set("compcostrate", n("26"));
        assertFalse(FormHost.openBill(LB, id).getModel().getDataChanged());

        // Save and audit both leave the same two rows after reload, so the rows are rebuilt from
        // the fee bills each time.
        v.invokeOperation("save");
        BillView reopened = FormHost.openBill(LB, id);
        assertEquals(Arrays.asList("FB1", "FB2"), feeNumbers(reopened));
        reopened.invokeOperation("audit");
        assertEquals(Arrays.asList("FB1", "FB2"), feeNumbers(reopened));
    }

    static List<Object> feeNumbers(BillView v) {
        List<Object> numbers = new ArrayList<>();
        v.getModel().getEntryEntity("feedetail").forEach(row -> numbers.add(row.get("feenumber")));
        return numbers;
    }

    /**
     * Row 0 takes the ratio scheme and row 1 the fixed scheme; every later head change recomputes
     * both with the formulas noted in seed.
     */
    @Test
    void f2EditingFeeRowsAndHeadFields() {
        BillView v = openWithRow(LB);
        v.getModel().createNewEntryRow("feedetail");
        v.postBack("feescheme", 0, ratio.getPkValue());
        eq("20.00", val(v, "feeamt", 0));
        // With a ratio scheme the rate comes from the scheme, so the rate cell is locked.
        assertFalse(v.isEnable("feerate", 0));
        v.postBack("feescheme", 1, fixed.getPkValue());
        eq("5.00", val(v, "feerate", 1));
        assertTrue((Boolean) val(v, "feeissettle", 0));
        v.postBack("amount", -1, "2000.00");
        eq("40.00", val(v, "feeamt", 0));
        eq("2.50", val(v, "feerate", 1));
        // A typed fee drives the rate and a typed rate drives the fee: 15 / 2000 × 100 = 0.75, and
        // 3 % of 2000 = 60.00.
        v.postBack("feeamt", 1, "15");
        eq("0.75", val(v, "feerate", 1));
        v.postBack("feerate", 1, "3");
        eq("60.00", val(v, "feeamt", 1));
        // USD finds rate 7 through the org's table; EUR has no rate, so it falls back to 1 and a
        // tip names the currency.
        v.postBack("feecurrency", 1, usd.getPkValue());
        eq("7", val(v, "excrate", 1));
        DynamicObject eur = DataStore.add("bd_currency", "name", "EUR");
        v.postBack("feecurrency", 1, eur.getPkValue());
        eq("1", val(v, "excrate", 1));
        assertTrue(v.getTips().get(v.getTips().size() - 1).contains("EUR"));
        v.getModel().setValue("feenumber", "FB9", 1);
        // A head currency change resets the fee currency only on rows without a fee number, so row
        // 0 follows to USD and row 1 (FB9) keeps EUR.
        v.postBack("currency", -1, usd.getPkValue());
        assertEquals(usd, val(v, "feecurrency", 0));
        assertEquals(eur, val(v, "feecurrency", 1));
        v.postBack("feenumber", 1, "");
        assertNull(val(v, "feecurrency", 1));
        v.postBack("currency", -1, null);
        v.postBack("feecurrency", 1, eur.getPkValue());
        eq("1", val(v, "excrate", 1));
        // Row 1 now has no fee number, so it follows the head to USD: fee reset to 0, rate 1,
        // source back to linkgen.
        v.postBack("currency", -1, usd.getPkValue());
        eq("0", val(v, "feeamt", 1));
        eq("1", val(v, "excrate", 1));
        assertEquals("linkgen", val(v, "feesource", 1));

        // The same percentage rule on the other form: 15 of 1000 is 1.50 %, 3 % of 1000 is 30.00,
        // and clearing the fee zeroes the rate.
        BillView lc = openWithRow(LC);
        lc.postBack("feeamt", 0, "15");
        eq("1.50", val(lc, "feerate", 0));
        lc.postBack("feerate", 0, "3");
        eq("30.00", val(lc, "feeamt", 0));
        lc.postBack("feeamt", 0, "");
        eq("0", val(lc, "feerate", 0));
    }

    @Test
    void f3F7FiltersAndTips() {
        DynamicObject open = DataStore.add("bd_accountbanks", "createorg", org, "acctstatus", "normal");
        DataStore.add("bd_accountbanks", "createorg", org, "acctstatus", "closed");
        DataStore.add("bd_accountbanks", "createorg", DataStore.add("bos_org"), "acctstatus", "normal");
        DynamicObject other = DataStore.add("cfm_feescheme", "org", org, "currency", usd, "tradetype", 3L);
        BillView v = openWithRow(LB);
        QFilter acct = v.f7("feeacctbank", 0).getListFilterParameter().getFilter();
        assertEquals(1, DataStore.rows("bd_accountbanks").stream().filter(acct::test).count());
        assertTrue(acct.test(open));
        List<QFilter> schemes = v.f7("feescheme", 0).getListFilterParameter().getQFilters();
        assertTrue(schemes.get(0).test(ratio));
        assertFalse(schemes.get(0).test(other));

        // Without a fee currency the account picker is not opened and a tip is shown; without a
        // head currency the scheme picker is refused with an error.
        v.getModel().setValue("feecurrency", null, 0);
        assertNull(v.f7("feeacctbank", 0));
        assertTrue(v.getTips().contains("费用信息中的币种不能为空。"));
        v.getModel().setValue("currency", null);
        assertNull(v.f7("feescheme", 0));
        assertTrue(v.getErrors().contains("请先指定组织和币种。"));
    }

    /**
     * Builds the one-row result a list picker returns on close; entryPk names an entry row, such
     * as a bank row, when it is set.
     */
    static ListSelectedRowCollection pick(Object pk, Object entryPk) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(pk, entryPk, null));
        return rows;
    }

    /**
     * Returns the form most recently shown from the view.
     */
    static FormShowParameter last(BillView v) {
        return v.getShownForms().get(v.getShownForms().size() - 1);
    }

    /**
     * For unit type "other" both clicks open nothing. For a supplier the unit picker opens on
     * bd_supplier, and its bank row fills the account. For an org unit the account picker opens on
     * bd_accountbanks and brings the number and the bebank through bd_finorginfo. A customer
     * without bank rows only gets a tip.
     */
    @Test
    void f4ClicksAndChosenRowsFillTheFeeRow() {
        DynamicObject bebank = DataStore.add("bd_bebank", "name", "BB");
        DynamicObject sup = DataStore.newObject("bd_supplier");
        DynamicObject bank = sup.getDynamicObjectCollection("entry_bank").addNew();
        bank.set("bankaccount", "6222");
        bank.set("bank", bebank);
        DataStore.save(sup);
        DynamicObject acct = DataStore.add("bd_accountbanks", "number", "8888", "createorg", org,
                "bank", DataStore.add("bd_finorginfo", "bebank", bebank));
        BillView v = openWithRow(LB);
        v.getModel().setValue("feeoppunittype", "other", 0);
        v.click("feeoppunittext");
        v.click("feeoppacctbank");
        assertTrue(v.getShownForms().isEmpty());
        v.getModel().setValue("feeoppunittype", "bd_supplier", 0);
        v.click("feeoppunittext");
        assertEquals("bd_supplier", ((ListShowParameter) last(v)).getBillFormId());
        v.closeChild(last(v), pick(sup.getPkValue(), null));
        v.click("feeoppacctbank");
        v.closeChild(last(v), pick(sup.getPkValue(), bank.getPkValue()));
        assertEquals("6222", val(v, "feeoppacctbank", 0));
        v.getModel().setValue("feeoppunit", org, 0);
        v.click("feeoppacctbank");
        assertEquals("bd_accountbanks", ((ListShowParameter) last(v)).getBillFormId());
        v.closeChild(last(v), pick(acct.getPkValue(), null));
        assertEquals("8888", val(v, "feeoppacctbank", 0));
        assertEquals(bebank, val(v, "feeoppbebank", 0));
        v.getModel().setValue("feeoppunit", DataStore.add("bd_customer"), 0);
        v.click("feeoppacctbank");
        assertTrue(v.getTips().contains("请维护对应客商的银行信息。"));

        // FB7 has enpayamt 60 and one use of 40 by another bill; picking it carries the 60 and
        // source "hand", and picking it again on a new row is refused as a duplicate.
        DynamicObject fb = feeBill("FB7", "C", "hand", usd, "100");
        fb.set("enpayamt", n("60"));
        use(fb, 1L, "OTHER", "", "40", "1");
        v.click("feenumber");
        ListShowParameter list = (ListShowParameter) last(v);
        assertEquals(FB, list.getBillFormId());
        assertTrue(list.getListFilterParameter().getQFilters().get(0).test(fb));
        v.closeChild(list, pick(fb.getPkValue(), null));
        assertEquals("FB7", val(v, "feenumber", 0));
        eq("60", val(v, "feeamt", 0));
        assertEquals("hand", val(v, "feesource", 0));
        v.getModel().createNewEntryRow("feedetail");
        v.closeChild(list, pick(fb.getPkValue(), null));
        assertTrue(v.getTips().contains("已选择相同的费用明细[FB7]，不允许重复选择。"));

        // Row 2 repeats the unit and bank picks for a customer that has a bank row.
        DynamicObject cus = DataStore.newObject("bd_customer");
        DynamicObject cusBank = cus.getDynamicObjectCollection("entry_bank").addNew();
        cusBank.set("bankaccount", "6333");
        DataStore.save(cus);
        v.getModel().createNewEntryRow("feedetail");
        v.getModel().setValue("feeoppunittype", "bd_customer", 2);
        v.click("feeoppunittext");
        assertEquals("bd_customer", ((ListShowParameter) last(v)).getBillFormId());
        v.closeChild(last(v), pick(cus.getPkValue(), null));
        assertSame(cus, val(v, "feeoppunit", 2));
        v.click("feeoppacctbank");
        v.closeChild(last(v), pick(cus.getPkValue(), cusBank.getPkValue()));
        assertEquals("6333", val(v, "feeoppacctbank", 2));
    }

    /**
     * Save records the form id in the option variable FeeDetailEditPageSaveOp, and audit replaces
     * the data entity. The close check for changes is asked only while the status is A and the
     * form is not in VIEW.
     */
    @Test
    void f5RowsOperationsCloseCopyAndHyperlink() {
        BillView v = openWithRow(LB);
        assertEquals(cny, val(v, "feecurrency", 0));
        assertEquals("linkgen", val(v, "feesource", 0));
        assertEquals("loanbill", val(v, "feeproducttype", 0));
        OperateOption option = OperateOption.create();
        v.invokeOperation("save", option);
        assertEquals(LB, option.getVariables().get("FeeDetailEditPageSaveOp"));
        Object data = v.getModel().getDataEntity();
        v.invokeOperation("audit");
        assertNotSame(data, v.getModel().getDataEntity());
        assertTrue(v.close().isCheckDataChange());
        v.getModel().setValue("billstatus", "C");
        assertFalse(v.close().isCheckDataChange());
        ((BillShowParameter) v.getFormShowParameter()).setStatus(OperationStatus.VIEW);
        v.getModel().setValue("billstatus", "A");
        assertFalse(v.close().isCheckDataChange());

        // After save the stored bill holds no fee rows, and copying the bill drops them even when
        // the stored bill has one.
        assertTrue(DataStore.load(LB, bill.getPkValue()).getDynamicObjectCollection("feedetail").isEmpty());
        DataStore.load(LB, bill.getPkValue()).getDynamicObjectCollection("feedetail").addNew();
        assertTrue(FormHost.copyBill(LB, bill.getPkValue()).getModel().getEntryEntity("feedetail").isEmpty());

        DynamicObject fb = feeBill("FB5", "C", "hand", cny, "1");
        v.getModel().createNewEntryRow("feedetail");
        // A row without a matching fee bill gives the not-found tip; once it holds FB5 the link
        // opens that bill read-only.
        v.hyperLink("feenumber", 0);
        assertTrue(v.getTips().contains("您所查询的数据不存在，请检查后再进行操作"));
        v.getModel().setValue("feenumber", "FB5", 0);
        v.hyperLink("feenumber", 0);
        BillShowParameter shown = (BillShowParameter) last(v);
        assertEquals(fb.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }

    /**
     * Editing a fee updates the total on the loan form but leaves it 0 on lc_arrival. On load, a
     * loaded row with rate 0 keeps the stored total of 5 and raises an error instead.
     */
    @Test
    void calcFeeAndRateOnListedAndUnlistedFormsAndRowsWithoutRate() {
        BillView v = openWithRow(LB);
        v.postBack("feeamt", 0, "20");
        eq("20.00", v.getModel().getValue("totalfeeamount"));
        BillView lc = openWithRow(LC);
        lc.postBack("feeamt", 0, "20");
        eq("0", lc.getModel().getValue("totalfeeamount"));

        DataStore.load(LB, bill.getPkValue()).set("totalfeeamount", n("5"));
        use(feeBill("FB1", "A", "linkgen", cny, "100"), bill.getPkValue(), "LB1", "x", "30", "0");
        BillView noRate = FormHost.openBill(LB, bill.getPkValue());
        eq("5", noRate.getModel().getValue("totalfeeamount"));
        assertTrue(noRate.getErrors().contains("费用缺少折算汇率，不影响单据流转。"));
    }

    /**
     * At a head amount of 0.01, a fee of 1 is 1 / 0.01 × 100 = 10000.00 %, while 100000000000
     * would be 1e15 % and is set to 0 instead.
     */
    @Test
    void computedRateAboveMaxAmountBecomesZero() {
        for (String form : new String[] {LB, LC}) {
            BillView v = openWithRow(form);
            v.postBack("amount", -1, "0.01");
            v.postBack("feeamt", 0, "1");
            eq("10000.00", val(v, "feerate", 0));
            v.postBack("feeamt", 0, "100000000000");
            eq("0", val(v, "feerate", 0));
        }
    }

    /**
     * A fee of 40 against FP is kept; 50 is reverted to 40 with the remaining-amount tip. A
     * negative fee against the positive FP and a positive fee against the negative FN are also
     * reverted, and an empty fee becomes 0.
     */
    @Test
    void checkAmtChgEvtRevertsAmountsAgainstTheFeeBill() {
        DynamicObject pos = use(feeBill("FP", "C", "hand", cny, "100"), 1L, "OTHER", "audited", "60", "1");
        use(pos, 2L, "LB1", "audited", "30", "1");
        use(pos, 3L, "OTHER", "noaudit", "30", "1");
        DynamicObject neg = feeBill("FN", "C", "hand", cny, "-100");
        BillView v = openWithRow(LB);
        IDataModel m = v.getModel();
        m.setValue("feenumber", "FP", 0);
        m.setValue("feebillid", pos.getPkValue(), 0);
        v.postBack("feeamt", 0, "40");
        eq("40", val(v, "feeamt", 0));
        v.postBack("feeamt", 0, "50");
        eq("40", val(v, "feeamt", 0));
        assertTrue(v.getTips().contains("录入的费用金额超过关联的费用明细[FP]的剩余费用金额。"));
        v.postBack("feeamt", 0, "-10");
        eq("40", val(v, "feeamt", 0));
        assertTrue(v.getTips().contains("所选费用明细[FP]的费用金额为正数，录入的费用金额应为正数。"));
        m.setValue("feebillid", neg.getPkValue(), 0);
        v.postBack("feeamt", 0, "10");
        eq("40", val(v, "feeamt", 0));
        assertTrue(v.getTips().contains("所选费用明细[FN]的费用金额为负数，录入的费用金额应为负数。"));
        v.postBack("feeamt", 0, "");
        eq("0", val(v, "feeamt", 0));
    }

    /**
     * A hand row without a fee number cannot be deleted and the tip starts with its row number;
     * once it has a fee number it can. lc_arrival applies the same guard.
     */
    @Test
    void deleteGuardByFeeSourceAndFeeNumber() {
        BillView v = openWithRow(LB);
        v.getModel().setValue("feesource", "hand", 0);
        v.getModel().deleteEntryRow("feedetail", 0);
        assertEquals(1, v.getModel().getEntryRowCount("feedetail"));
        assertTrue(v.getTips().get(0).startsWith("第【1】行"));
        v.getModel().setValue("feenumber", "FB1", 0);
        v.getModel().deleteEntryRow("feedetail", 0);
        assertEquals(0, v.getModel().getEntryRowCount("feedetail"));
        BillView lc = openWithRow(LC);
        lc.getModel().setValue("feesource", "hand", 0);
        lc.getModel().deleteEntryRow("feedetail", 0);
        assertEquals(1, lc.getModel().getEntryRowCount("feedetail"));
    }

    /**
     * Each missing head value gives its own tip, in the order amount, currency, org, and the
     * operation succeeds only when all three are set.
     */
    @Test
    void newEntryFeeNeedsAmountCurrencyAndOrg() {
        BillView v = openWithRow(LB);
        v.getModel().setValue("amount", null);
        v.getModel().setValue("currency", null);
        assertFalse(v.invokeOperation("newentryfee").isSuccess());
        assertEquals("基本信息中的金额不能为空。", v.getTips().get(v.getTips().size() - 1));
        v.getModel().setValue("amount", "1");
        v.getModel().setValue("org", null);
        int before = v.getTips().size();
        assertFalse(v.invokeOperation("newentryfee").isSuccess());
        assertEquals(Arrays.asList("基本信息中的币种不能为空。", "基本信息中的组织不能为空。"), v.getTips().subList(before, before + 2));
        v.getModel().setValue("currency", cny);
        v.getModel().setValue("org", org);
        assertTrue(v.invokeOperation("newentryfee").isSuccess());
    }

    /**
     * A fee of 100 gives a compcostrate of 26.00, and clearing the start date sets it back to 0.
     */
    @Test
    void compCostRateClearedWhenAnInputIsMissing() {
        BillView v = openWithRow(LB);
        v.postBack("feeamt", 0, "100");
        eq("26.00", v.getModel().getValue("compcostrate"));
        v.postBack("startdate", -1, null);
        eq("0", v.getModel().getValue("compcostrate"));
    }
}
