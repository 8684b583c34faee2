/*
 * Drives the guarantee-use entry plugin on several bill forms through model edits, F7 filters,
 * operations and confirms, then reads entry columns back as joined strings. seed stores CNY and
 * USD, an org whose exchange table 7 gives a CNY-to-USD rate of 0.5, a second org without a table,
 * a bank-type fin org and a second fin org in the same bank category, a plain and a credit
 * guarantee variety, and six confirmed contracts that differ in currency, amount, guarantee ways,
 * variety, creditor and guaranteed org. use stores guarantee-use records for a source bill, and
 * bill opens a new bill with org and CNY already set. Letter-of-credit bills code their ways as
 * numbers ("2" ensure, "3" ensuamt, "4" mortgage, "5" pledge), while contracts store the names.
 */
package kd.tmc.fbp.formplugin.common.guaranteeuse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.FormMetadata;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;

class GuaranteeUseTest {

    private static final String E = "entry_gcontract";
    private DynamicObject cny, usd, org, org2, bank, bank2, c1, c2, c3, c4, c6;

    @BeforeEach
    void seed() {
        DataStore.clear();
        FormMetadata.clearCache();
        cny = DataStore.add("bd_currency", "name", "CNY", "amtprecision", 2);
        usd = DataStore.add("bd_currency", "name", "USD", "amtprecision", 2);
        org = DataStore.add("bos_org", "name", "O1", "exratetable", 7L);
        org2 = DataStore.add("bos_org", "name", "O2");
        DataStore.add("bd_exrate", "exctable", 7L, "orgcur", cny.getPkValue(), "cur", usd.getPkValue(),
                "excval", new BigDecimal("0.5"), "effectdate", new Date(0));
        // Only bank has a fin org type, with type "0"; both share bank category 77.
        bank = DataStore.add("bd_finorginfo", "finorgtype", DataStore.add("bd_finorgtype", "type", "0"), "bank_cate", 77L);
        bank2 = DataStore.add("bd_finorginfo", "bank_cate", 77L);
        DynamicObject normal = DataStore.add("gm_guaranteevarieties");
        DynamicObject credit = DataStore.add("gm_guaranteevarieties", "creditguarantee", true);
        c1 = contract("C1", cny, 1000, ",ensure,pledge,", normal, bank, org);
        c2 = contract("C2", usd, 500, ",mortgage,", normal, bank, org);
        c3 = contract("C3", cny, 1000, ",ensure,", normal, bank2, org);
        c4 = contract("C4", cny, 1000, ",ensure,", credit, bank, org);
        // C5 guarantees only org2, so it is never offered for org.
        contract("C5", cny, 1000, ",ensure,", normal, bank, org2);
        c6 = contract("C6", usd, 1000, ",ensure,", credit, bank, org);
    }

    /**
     * Stores a confirmed contract with a comma-wrapped way list and one guaranteed-org row holding
     * the debtor.
     */
    private static DynamicObject contract(String no, DynamicObject cur, int amt, String ways, DynamicObject var,
            DynamicObject creditor, DynamicObject debtor) {
        DynamicObject c = DataStore.newObject("gm_guaranteecontract");
        c.set("billno", no);
        c.set("billstatus", "C");
        c.set("amount", new BigDecimal(amt));
        c.set("currency", cur);
        c.set("creditor", creditor);
        c.set("guaranteeway", ways);
        c.set("guaranteevarieties", var);
        c.getDynamicObjectCollection("entry_guaranteedorg").addNew().set("b_guaranteedorg", debtor);
        return DataStore.save(c);
    }

    /**
     * Stores a confirmed use record with exchange rate 1; gdebtbalance is the amount that g3 and
     * the over-amount check react to.
     */
    private static DynamicObject use(Object srcId, DynamicObject gc, String ratio, String balance) {
        return DataStore.add("gm_guaranteeuse", "gsrcbillid", srcId, "gcontract", gc, "gratio", new BigDecimal(ratio),
                "gdebtbalance", new BigDecimal(balance), "gexchrate", BigDecimal.ONE, "billstatus", "C");
    }

    /** A new bill with org, currency and the given head values. */
    private BillView bill(String formId, Object... kv) {
        // Org is set before currency and the other values because changing org clears the
        // guarantee rows (see g2).
        BillView v = FormHost.openBill(formId, null);
        v.getModel().setValue("org", org);
        v.getModel().setValue("currency", cny);
        for (int i = 0; i < kv.length; i += 2) {
            v.getModel().setValue((String) kv[i], kv[i + 1]);
        }
        return v;
    }

    private static void row(BillView v, DynamicObject gc) {
        IDataModel m = v.getModel();
        m.setValue("gcontract", gc, m.createNewEntryRow(E));
    }

    /**
     * Returns null when the view refuses to open the picker; otherwise it returns the bill numbers
     * of the stored contracts that pass every filter, which reads like the list the picker would
     * show.
     */
    private static List<String> f7(BillView v, int row) {
        ListShowParameter p = v.f7("gcontract", row);
        if (p == null) {
            return null;
        }
        List<QFilter> fs = p.getListFilterParameter().getQFilters();
        return DataStore.rows("gm_guaranteecontract").stream().filter(r -> fs.stream().allMatch(f -> f.test(r)))
                .map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    private static String col(BillView v, String key) {
        // BigDecimal cells have their trailing zeros stripped, so 300.00 reads "300" and 0.50
        // reads "0.5".
        return v.getModel().getEntryEntity(E).stream().map(r -> r.get(key) instanceof BigDecimal
                ? r.getBigDecimal(key).stripTrailingZeros().toPlainString() : r.getString(key))
                .collect(Collectors.joining(","));
    }

    private static boolean tip(BillView v, String part) {
        return v.getTips().stream().anyMatch(t -> t.contains(part));
    }

    /**
     * Each missing prerequisite refuses the picker with its own tip, in the order debtor,
     * creditor, way. With bank2 and ways 2 and 4 (ensure, mortgage) only C3 fits: C1 and C2 have
     * another creditor, C4 and C6 are credit contracts and C5 guarantees org2.
     */
    @Test
    void g1ContractF7FiltersByDebtorCreditorWayAndOtherRows() {
        BillView v = FormHost.openBill("lc_lettercredit", null);
        IDataModel m = v.getModel();
        m.createNewEntryRow(E);
        assertNull(f7(v, 0));
        m.setValue("org", org);
        m.createNewEntryRow(E);
        assertNull(f7(v, 0));
        m.setValue("creditor", bank2);
        m.createNewEntryRow(E);
        assertNull(f7(v, 0));
        assertEquals(Arrays.asList("请先选择“被担保方”。", "请先选择“债权人”。", "请先选择担保方式。"), v.getTips());
        m.setValue("guarantee", ",2,4,");
        assertEquals(Arrays.asList("C3"), f7(v, 0));
        // a bank-type creditor takes every fin org of its bank category
        m.setValue("creditor", bank);
        m.setValue("gcontract", c1, m.createNewEntryRow(E));
        m.createNewEntryRow(E);
        // The picker for row 1 drops C1, which row 0 already uses, while row 0 still lists its own
        // contract.
        assertEquals(Arrays.asList("C2", "C3"), f7(v, 1));
        assertEquals(Arrays.asList("C1", "C2", "C3"), f7(v, 0));
    }

    /**
     * With no org set, only the credit contracts C4 and C6 are offered, so no debtor filter
     * applies on this form.
     */
    @Test
    void creditLimitVariantOffersOnlyCreditContractsWithoutDebtor() {
        BillView v = FormHost.openBill("cfm_creditlimit_gua", null);
        v.getModel().setValue("creditor", bank);
        v.getModel().setValue("guaranteeway", ",ensure,");
        v.getModel().createNewEntryRow(E);
        assertEquals(Arrays.asList("C4", "C6"), f7(v, 0));
    }

    /**
     * Each new row covers the full 300 at 100 %. The rate is 1 for CNY C1 and 0.5 for USD C2, and
     * it is locked where the currencies match. Ratio 60 gives 180, and a ratio sum of 160 raises
     * the over-100 tip. Amount 120 gives 120 / 300 = 40 %. A USD head inverts the rates to 2 and
     * 1, and changing org clears every row.
     */
    @Test
    void g2AmountRatioCurrencyAndDebtor() {
        BillView v = bill("lc_lettercredit", "amount", new BigDecimal(300), "guarantee", ",2,4,");
        IDataModel m = v.getModel();
        row(v, c1);
        row(v, c2);
        assertEquals("300,300", col(v, "gamount"));
        assertEquals("100,100", col(v, "gratio"));
        assertEquals("1,0.5", col(v, "gexchrate"));
        assertFalse(v.isEnable("gexchrate", 0));
        assertTrue(v.isEnable("gexchrate", 1));
        m.setValue("gratio", new BigDecimal(60), 0);
        assertEquals("180,300", col(v, "gamount"));
        assertTrue(tip(v, "担保比例之和超过100%"));
        m.setValue("gamount", new BigDecimal(120), 1);
        assertEquals("60,40", col(v, "gratio"));
        m.setValue("currency", usd);
        assertEquals("2,1", col(v, "gexchrate"));
        m.setValue("org", org2);
        assertEquals(0, m.getEntryRowCount(E));
    }

    /**
     * Three rows of 100 each give 33.3333333333 twice and 33.3333333334 for the last, so the
     * ratios total exactly 100. At an amount of 100 the amounts become 33.33, 33.33 and 33.34.
     * Ratios 33.335, 33.335 and 33.33 round to 33.34 and 33.34, and the last row takes the rest,
     * 100 − 66.68 = 33.32.
     */
    @Test
    void tailRulesCoverExactly100AndTheBusinessAmount() {
        BillView v = bill("lc_lettercredit", "amount", new BigDecimal(300), "guarantee", ",2,4,");
        IDataModel m = v.getModel();
        row(v, c1);
        row(v, c2);
        row(v, c3);
        for (int i = 0; i < 3; i++) {
            m.setValue("gamount", new BigDecimal(100), i);
        }
        assertTrue(tip(v, "担保金额之和大于业务金额"));
        assertEquals("33.3333333333,33.3333333333,33.3333333334", col(v, "gratio"));
        m.setValue("amount", new BigDecimal(100));
        assertEquals("33.33,33.33,33.34", col(v, "gamount"));
        m.setValue("gratio", new BigDecimal("33.335"), 0);
        m.setValue("gratio", new BigDecimal("33.335"), 1);
        m.setValue("gratio", new BigDecimal("33.33"), 2);
        assertEquals("33.34,33.34,33.32", col(v, "gamount"));
    }

    /**
     * With no business amount, any amount gives ratio 0 and any ratio gives amount 0.
     */
    @Test
    void zeroBusinessAmountGivesZeroRatioAndAmount() {
        BillView v = bill("lc_lettercredit");
        IDataModel m = v.getModel();
        row(v, c1);
        m.setValue("gamount", new BigDecimal(50), 0);
        assertEquals("0", col(v, "gratio"));
        m.setValue("gratio", new BigDecimal(30), 0);
        assertEquals("0", col(v, "gamount"));
    }

    /**
     * Ratios are taken against each row's own creditor: row 0 (bank) uses its syndicate share of
     * 200, so 100 is 50 %; row 1 (bank2) uses 100, so 100 is 100 %; the settlecenter row uses the
     * head amount. Since each creditor is checked on its own, no over-100 tip appears, and a head
     * of 600 moves only the settlecenter row.
     */
    @Test
    void multiCreditorRowsFilteredByCreditorTypeAndId() {
        BillView v = bill("cfm_syndicatedloan", "amount", new BigDecimal(300), "guaranteeway", ",ensure,mortgage,",
                "creditortype", "bank", "creditor", bank.getPkValue());
        IDataModel m = v.getModel();
        Object[][] syn = {{"bank", bank.getPkValue(), 200}, {"bank", bank2.getPkValue(), 100}};
        for (Object[] s : syn) {
            int r = m.createNewEntryRow("entry_banksyndicate");
            m.setValue("e_creditortype", s[0], r);
            m.setValue("e_creditor", s[1], r);
            m.setValue("e_amount", new BigDecimal((int) s[2]), r);
        }
        row(v, c1);
        m.setValue("creditor", bank2.getPkValue());
        row(v, c3);
        m.setValue("creditortype", "settlecenter");
        m.setValue("creditor", bank.getPkValue());
        m.setValue("textcreditor", "T1");
        row(v, c2);
        assertEquals("bank,bank,settlecenter", col(v, "gcreditortype"));
        m.setValue("gamount", new BigDecimal(100), 0);
        m.setValue("gamount", new BigDecimal(100), 1);
        assertEquals("50,100,100", col(v, "gratio"));
        assertTrue(v.getTips().isEmpty());
        m.setValue("amount", new BigDecimal(600));
        assertEquals("100,100,600", col(v, "gamount"));
    }

    /**
     * Unknown codes and names pass through unchanged. On the letter of credit ",1," expands to all
     * four codes; the apply bill expands "all" to the four names; the syndicated loan keeps
     * ",all,".
     */
    @Test
    void convertGuaranteeWayAndAllOptionInBothForms() {
        BillView v = bill("lc_lettercredit");
        assertArrayEquals(new String[]{"", "ensure", "ensuamt", "mortgage", "pledge", "9", "pledge"},
                v.getPlugin(GuaranteeUseBizEntryPlugin.class).convertGuaranteeWay(new String[]{"", "2", "3", "4", "5", "9", "pledge"}));
        v.getModel().setValue("guarantee", ",1,");
        assertEquals(",2,3,4,5,", v.getModel().getValue("guarantee"));
        v.getModel().setValue("guarantee", ",2,");
        assertEquals(",2,", v.getModel().getValue("guarantee"));
        BillView g = bill("gm_letterofguaapply", "guaranteeway", ",ensure,all,");
        assertEquals(",ensure,ensuamt,mortgage,pledge,", g.getModel().getValue("guaranteeway"));
        BillView s = bill("cfm_syndicatedloan", "guaranteeway", ",all,");
        assertEquals(",all,", s.getModel().getValue("guaranteeway"));
    }

    /** A stored letter-of-guarantee apply bill with rows C1 (used by its source letter) and C3. */
    private BillView applyBill() {
        // The source letter already uses C1 at 40 % with a balance of 120, which marks the C1 row
        // as original in the guard tests.
        DynamicObject letter = DataStore.add("gm_letterofguarantee", "billno", "LG1");
        use(letter.getPkValue(), c1, "40", "120");
        DynamicObject b = DataStore.newObject("gm_letterofguaapply");
        b.set("org", org);
        b.set("currency", cny);
        b.set("amount", new BigDecimal(300));
        b.set("letterofguarantee", letter);
        Object[][] rows = {{c1, 120, 40}, {c3, 180, 60}};
        for (Object[] r : rows) {
            DynamicObject row = b.getDynamicObjectCollection(E).addNew();
            row.set("gcontract", r[0]);
            row.set("gamount", new BigDecimal((int) r[1]));
            row.set("gratio", new BigDecimal((int) r[2]));
            row.set("gstatus", "A");
        }
        return FormHost.openBill("gm_letterofguaapply", DataStore.save(b).getPkValue());
    }

    /**
     * Loaded rows take their status from the use records: C1 (ratio 60, balance 50) shows A, C2
     * (ratio 0) shows C, and credit contract C4 shows B. With openHistoryId the rows come from the
     * stored bill instead, so the later use of C2 is ignored and C3, whose stored ratio is 0,
     * shows C.
     */
    @Test
    void g3RowsLoadedWithStatusOrAssembledForHistory() {
        DynamicObject b = DataStore.add("lc_lettercredit", "org", org, "currency", cny, "amount", new BigDecimal(300));
        use(b.getPkValue(), c1, "60", "50");
        use(b.getPkValue(), c2, "0", "0");
        use(b.getPkValue(), c4, "40", "0");
        BillView v = FormHost.openBill("lc_lettercredit", b.getPkValue());
        assertEquals("C1,C2,C4", col(v, "gcontract.billno"));
        assertEquals("A,C,B", col(v, "gstatus"));
        assertEquals("false,false,true", col(v, "gcreditguarantee"));
        assertEquals("1000,500,1000", col(v, "gcontractamount"));
        assertFalse(v.getModel().getDataChanged());

        BillView a = applyBill();
        DynamicObject stored = DataStore.load("gm_letterofguaapply", a.getModel().getDataEntity().getPkValue());
        stored.getDynamicObjectCollection(E).get(1).set("gratio", BigDecimal.ZERO);
        use(stored.getPkValue(), c2, "100", "1");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("gm_letterofguaapply");
        p.setPkId(stored.getPkValue());
        p.getCustomParams().put("openHistoryId", 1L);
        BillView h = (BillView) FormHost.show(p);
        assertEquals("C1,C3", col(h, "gcontract.billno"));
        assertEquals("A,C", col(h, "gstatus"));
        assertEquals("1000,1000", col(h, "gcontractamount"));
    }

    /**
     * Deleting a batch that holds original row C1 keeps both rows. The added row's status cannot
     * change and its ratio cannot be emptied. Setting the original row to status C zeroes its
     * ratio and amount, after which the added row can be deleted on its own.
     */
    @Test
    void g4GuardsOnDeleteAndPostBack() {
        BillView v = applyBill();
        IDataModel m = v.getModel();
        m.deleteEntryRows(E, new int[]{0, 1});
        assertEquals(2, m.getEntryRowCount(E));
        assertTrue(tip(v, "原担保信息【C1】不能删除"));
        assertFalse(v.postBack("gstatus", 1, "C"));
        assertTrue(tip(v, "新增的担保的“担保状态”不能修改"));
        assertFalse(v.postBack("gratio", 1, null));
        assertTrue(tip(v, "“担保比例(%)”不能为空"));
        assertTrue(v.postBack("gstatus", 0, "C"));
        assertEquals("0,60", col(v, "gratio"));
        assertEquals("0,180", col(v, "gamount"));
        m.deleteEntryRows(E, new int[]{1});
        assertEquals(1, m.getEntryRowCount(E));
    }

    /**
     * Replacing the original contract is reverted, and the row keeps its contract, amount and
     * ratio.
     */
    @Test
    void originalContractCannotBeReplaced() {
        BillView v = applyBill();
        v.getModel().setValue("gcontract", c2, 0);
        assertTrue(tip(v, "原担保合同【C1】不能修改"));
        assertEquals("C1,C3", col(v, "gcontract.billno"));
        assertEquals("120,180", col(v, "gamount"));
        assertEquals("40,60", col(v, "gratio"));
    }

    /**
     * The figures fit a check in contract currency: 1200 CNY at the row rate 0.5 is 600 USD, above
     * C2's 500, so submit stops at a confirm naming row 1. The edit is stored only after the
     * answer Yes. Save and unsubmit put the form id into the option variables.
     */
    @Test
    void g5OperationsConfirmAndResubmit() {
        BillView v = FormHost.openBill("lc_lettercredit", null);
        assertFalse(v.invokeOperation("addguaentry").isSuccess());
        assertTrue(tip(v, "金额"));
        v = bill("lc_lettercredit", "amount", new BigDecimal(1200), "guarantee", ",4,");
        assertTrue(v.invokeOperation("addguaentry").isSuccess());
        v.getModel().setValue("gcontract", c2, 0);
        OperateOption save = OperateOption.create();
        v.invokeOperation("save", save);
        assertEquals("lc_lettercredit", save.getVariables().get("formId"));
        assertEquals("lc_lettercredit", save.getVariables().get("op_from_edit_form"));
        Object pk = v.getModel().getDataEntity().getPkValue();
        v.getModel().setValue("gcomment", "edited", 0);
        assertFalse(v.invokeOperation("submit").isSuccess());
        assertTrue(v.getConfirms().get(0).getMessage().contains("第1行"));
        assertEquals("", DataStore.load("lc_lettercredit", pk).getDynamicObjectCollection(E).get(0).getString("gcomment"));
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals("edited", DataStore.load("lc_lettercredit", pk).getDynamicObjectCollection(E).get(0).getString("gcomment"));
        OperateOption unsubmit = OperateOption.create();
        v.invokeOperation("unsubmit", unsubmit);
        assertEquals("lc_lettercredit", unsubmit.getVariables().get("formId"));
    }

    /**
     * 900 at rate 0.5 is 450, within C2's 500, so the first submit passes; the extra use with
     * balance 100 brings it to 550, so the next submit asks exactly one confirm.
     */
    @Test
    void overAmountCheckConvertsWithTheRowRateAndCountsUses() {
        BillView v = bill("lc_lettercredit", "amount", new BigDecimal(900), "guarantee", ",4,");
        row(v, c2);
        assertTrue(v.invokeOperation("submit").isSuccess());
        use(1L, c2, "100", "100");
        v.getModel().setValue("gcomment", "x", 0);
        assertFalse(v.invokeOperation("submit").isSuccess());
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, v.getConfirms().size());
        assertEquals("x", DataStore.rows("lc_lettercredit").get(0).getDynamicObjectCollection(E).get(0).getString("gcomment"));
    }

    /**
     * The contract link opens the contract read-only.
     */
    @Test
    void g6ContractHyperlinkOpensItReadOnly() {
        BillView v = bill("lc_lettercredit", "amount", new BigDecimal(300), "guarantee", ",2,");
        row(v, c1);
        v.hyperLink("gcontract", 0);
        BillShowParameter p = (BillShowParameter) v.getShownForms().get(v.getShownForms().size() - 1);
        assertEquals("gm_guaranteecontract", p.getFormId());
        assertEquals(c1.getPkValue(), p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
    }

    /**
     * The credit use ratio of 50 scales each credit row: CL1's 60 and 40 become 30 and 20 %, that
     * is 300 and 200 of 1000. The rows are locked and cannot be deleted. Switching to CL2 replaces
     * them with C4 at 50 %, or 500, and clearing the credit limit removes them all.
     */
    @Test
    void g7CreditLimitBringsLockedRowsScaledByCreditRatio() {
        DynamicObject cl1 = DataStore.add("cfm_creditlimit", "billno", "CL1");
        DynamicObject cl2 = DataStore.add("cfm_creditlimit", "billno", "CL2");
        use(cl1.getPkValue(), c4, "60", "0");
        use(cl1.getPkValue(), c6, "40", "0");
        use(cl2.getPkValue(), c4, "100", "0");
        DynamicObject b = DataStore.add("lc_lettercredit", "org", org, "currency", cny, "amount", new BigDecimal(1000));
        DataStore.add("cfm_credituse", "srcbillid", b.getPkValue(), "srcbilltype", "lc_lettercredit", "creditratio", new BigDecimal(50));
        BillView v = FormHost.openBill("lc_lettercredit", b.getPkValue());
        IDataModel m = v.getModel();
        m.setValue("creditlimit", cl1);
        assertEquals("C4,C6", col(v, "gcontract.billno"));
        assertEquals("30,20", col(v, "gratio"));
        assertEquals("300,200", col(v, "gamount"));
        assertEquals("1,0.5", col(v, "gexchrate"));
        assertFalse(v.isEnable("gcontract", 1));
        m.deleteEntryRows(E, new int[]{1});
        assertTrue(tip(v, "授信携带过来的担保信息不可以删除"));
        m.setValue("creditlimit", cl2);
        assertEquals("C4", col(v, "gcontract.billno"));
        assertEquals("500", col(v, "gamount"));
        m.setValue("creditlimit", null);
        assertEquals(0, m.getEntryRowCount(E));
    }

    /**
     * A credit limit on a syndicate row brings rows for that row's creditor, sized by its share
     * (200 and 100 at 100 %). Clearing it on row 0 removes only bank's row.
     */
    @Test
    void entryCreditLimitOfMultiCreditorBillWorksPerCreditor() {
        DynamicObject cl1 = DataStore.add("cfm_creditlimit", "billno", "CL1");
        use(cl1.getPkValue(), c4, "100", "0");
        BillView v = bill("cfm_syndicatedloan", "amount", new BigDecimal(300));
        IDataModel m = v.getModel();
        Object[][] syn = {{bank.getPkValue(), 200}, {bank2.getPkValue(), 100}};
        for (Object[] s : syn) {
            int r = m.createNewEntryRow("entry_banksyndicate");
            m.setValue("e_creditortype", "bank", r);
            m.setValue("e_creditor", s[0], r);
            m.setValue("e_amount", new BigDecimal((int) s[1]), r);
        }
        m.setValue("e_creditlimit", cl1, 0);
        m.setValue("e_creditlimit", cl1, 1);
        assertEquals("200,100", col(v, "gamount"));
        assertEquals(bank.getPkValue() + "," + bank2.getPkValue(), col(v, "gcreditor"));
        m.setValue("e_creditlimit", null, 0);
        assertEquals("100", col(v, "gamount"));
        assertEquals(String.valueOf(bank2.getPkValue()), col(v, "gcreditor"));
    }
}
