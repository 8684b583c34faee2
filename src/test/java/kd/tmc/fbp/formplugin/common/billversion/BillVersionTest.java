/*
 * Checks the history-version tab and the change-listing tab of a bill form against an in-memory
 * data store and form host. setUp stores two currencies, one bill with one loan entry row, and two
 * change-history records whose serialized billinfo holds a copy of that bill with a different
 * amount, remark, currency and entry amount. VersionPlugin and ModifyPlugin are minimal subclasses
 * that supply the entity, tab, entry and field keys that the tests later read back by name. Each
 * test opens the stored bill, clicks hyperlinks or selects tabs, and asserts on the views this
 * opens.
 */
package kd.tmc.fbp.formplugin.common.billversion;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.container.TabPage;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.FormMetadata;
import kd.bos.mvc.bill.BillView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class BillVersionTest {

    /**
     * Binds the abstract version tab to fixed keys: apply bills open as "tst_apply", the one loan
     * entry is matched by "loanno" and shown on tab "pg_loan", and history rows go into
     * "entry_modify" on tab "pg_modify". getBizBillInfo serializes the current data entity to
     * Base64, the same form that the seeded history records hold.
     */
    public static class VersionPlugin extends AbstractBillVersionTabEdit {
        protected String getApplyBillEntity() { return "tst_apply"; }
        protected Map<String, String> getEntryNameAndEntryKey() { return Collections.singletonMap("entry_loan", "loanno"); }
        protected Map<String, String> getEntryPropAndTabPage() { return Collections.singletonMap("entry_loan", "pg_loan"); }
        protected String getModifyTabName() { return "pg_modify"; }
        protected String getModifyEntryName() { return "entry_modify"; }
        protected List<String> getShowFieldProp() {
            return Arrays.asList("h_id", "h_version", "h_applyid", "h_applybillno", "h_amount", "h_currency.name");
        }
        protected String getClickVersion() { return "h_version"; }
        protected String getClickApplyNo() { return "h_applybillno"; }
        protected List<String> getHiddenButton() { return Collections.singletonList("bar_save"); }
        /**
         * The title asserted on every opened history form.
         */
        protected LocaleString getFormTitle() { return new LocaleString("历史版本"); }
        protected String getBizBillInfo() { return SerializationUtils.serializeToBase64(getModel().getDataEntity()); }
    }

    /**
     * Supplies the tab, entry and before/after field keys of the change listing. getComboEditValue
     * wraps combo values in brackets, which is why the expected change of "kind" reads "[b]|[a]".
     */
    public static class ModifyPlugin extends AbstractShowModifyTabEdit {
        /**
         * Static so a test can swap the comparison bill between operations on one view; setUp
         * never clears it, so a value set by one test stays in place for the tests after it.
         */
        static DynamicObject compare;
        protected DynamicObject getCommPareInfo() { return compare; }
        protected String getTabProp() { return "tab"; }
        protected String getModifyTabProp() { return "pg_change"; }
        protected String getModifyEntryProp() { return "entry_change"; }
        protected String getModifyEntryFieldProp() { return "fieldname"; }
        protected String getModifyEntryBeforeProp() { return "before"; }
        protected String getModifyEntryAfterProp() { return "after"; }
        protected Map<String, String> getEntryPropAndEntryKey() { return Collections.singletonMap("entry_loan", "loanno"); }
        protected Object getComboEditValue(String key, String value) { return "[" + value + "]"; }
    }

    private DynamicObject cny, usd, bill, h1;

    @BeforeEach
    void setUp() throws Exception {
        // Clearing the store and the metadata cache first keeps the rows and the cached form
        // layouts of one test out of the next.
        DataStore.clear();
        FormMetadata.clearCache();
        cny = DataStore.add("bd_currency", "name", "CNY");
        usd = DataStore.add("bd_currency", "name", "USD");
        // These values are the live side of every comparison: remark r2, amount 200, USD, src_id 5
        // and multilanguagetext "now".
        bill = DataStore.add("tst_verbill", "billno", "B1", "billstatus", "C", "remark", "r2", "amount", new BigDecimal(200),
                "isx", false, "bizdate", d("2024-03-06"), "currency", usd, "kind", "a", "src_id", 5L, "multilanguagetext", "now");
        DynamicObject row = bill.getDynamicObjectCollection("entry_loan").addNew();
        row.set("loanno", "L1");
        row.set("loanamt", new BigDecimal(20));
        DataStore.save(bill);
        // Version 2 is stored before version 1 but has the later createtime, so the oldest-first
        // assertion cannot pass on insertion order alone; only h1 is kept for the assertions.
        version("2", "150", "r2", d("2024-02-01"));
        h1 = version("1", "100", "r1", d("2024-01-01"));
    }

    /**
     * Serializes a copy of the bill with the given amount and remark, and always with currency
     * CNY, src_id 3, multilanguagetext "old" and entry loanamt 10. All records share applyid 7 and
     * use "AP" plus the version as the apply bill number. Version 1 (100, r1) therefore differs
     * from version 2 (150, r2) only in amount and remark, while version 2 differs from the live
     * bill in amount, currency and entry amount.
     */
    private DynamicObject version(String no, String amount, String remark, Date created) {
        DynamicObject old = DataStore.copy(bill);
        old.set("amount", new BigDecimal(amount));
        old.set("remark", remark);
        old.set("currency", cny);
        old.set("src_id", 3L);
        old.set("multilanguagetext", "old");
        old.getDynamicObjectCollection("entry_loan").get(0).set("loanamt", BigDecimal.TEN);
        old.getDynamicObjectCollection("entry_loan").get(0).set("multilanguagetext", "oldrow");
        return DataStore.add("fcs_changehistory", "version", no, "applyid", 7L, "applybillno", "AP" + no, "createtime", created,
                "bizid", bill.getPkValue(), "bizentity", "tst_verbill", "billinfo", SerializationUtils.serializeToBase64(old));
    }

    private static Date d(String s) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }

    private BillView open() {
        return FormHost.openBill("tst_verbill", bill.getPkValue());
    }

    /**
     * Clicks the version link on the given modify row and shows the newest form queued on the
     * view, so it relies on the click queuing its form last.
     */
    private static BillView openVersion(BillView v, int row) {
        v.hyperLink("h_version", row);
        return (BillView) FormHost.show(v.getShownForms().get(v.getShownForms().size() - 1));
    }

    /** V1, with initModifyInfo's key mapping: h_x reads x of the record, or of the stored bill; "h_x.name" fills h_x. */
    @Test
    void modifyTabListsVersionsOldestFirst() throws Exception {
        // The rows come from the history records, with h_x read from column x of the record or of
        // the bill stored in it.
        BillView v = open();
        // The tab shows only when history exists; the last two assertions open a stored bill
        // without records and a new, unsaved bill.
        assertTrue(v.isVisible("pg_modify"));
        List<DynamicObject> rows = v.getModel().getEntryEntity("entry_modify");
        assertEquals(2, rows.size());
        DynamicObject r = rows.get(0);
        assertEquals(Arrays.asList(h1.getPkValue(), "1", 7L, "AP1", "CNY"),
                Arrays.asList(r.get("h_id"), r.get("h_version"), r.get("h_applyid"), r.get("h_applybillno"), r.get("h_currency")));
        // compareTo is used because BigDecimal.equals also compares scale, and the stored 100 may
        // come back with a different scale.
        assertEquals(0, new BigDecimal(100).compareTo(r.getBigDecimal("h_amount")));
        assertEquals("2", rows.get(1).get("h_version"));
        // Filling the history rows while loading must not mark the bill as changed.
        assertFalse(v.getModel().getDataChanged());
        // a version saved in a layout without amount: its currency stays in its own column
        DataStore.add("fcs_changehistory", "version", "3", "createtime", d("2024-02-02"), "bizid", bill.getPkValue(),
                "bizentity", "tst_verbill", "billinfo", SerializationUtils.serializeToBase64(DataStore.add("cfm_feescheme", "currency", usd)));
        // Version 3 has the latest createtime, so it lands third.
        r = open().getModel().getEntryEntity("entry_modify").get(2);
        assertEquals(Arrays.asList("3", "USD"), Arrays.asList(r.get("h_version"), r.get("h_currency")));
        assertFalse(FormHost.openBill("tst_verbill", DataStore.add("tst_verbill").getPkValue()).isVisible("pg_modify"));
        assertFalse(FormHost.openBill("tst_verbill", null).isVisible("pg_modify"));
    }

    /** V2 */
    @Test
    void historyVersionShowsItsChanges() {
        // The assertions fit a comparison of each version with the next newer one, and of the
        // newest with the live bill: version 1 against version 2 differs in amount and remark
        // only, and version 2 against the bill differs in currency and loan amount but not in
        // remark.
        BillView v = open();
        BillView h = openVersion(v, 0);
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) h.getModel().getValue("amount")));
        // The history form shows status "A", although the bill every copy was taken from has
        // status "C".
        assertEquals("A", h.getModel().getValue("billstatus"));
        assertFalse(h.isVisible("bar_save") || h.isVisible("pg_modify"));
        assertEquals("历史版本", h.getFormTitle());
        // Row -1 addresses a header field; a non-null back color marks a changed field.
        assertNotNull(h.getBackColor("amount", -1));
        assertNotNull(h.getBackColor("remark", -1));
        assertNull(h.getBackColor("currency", -1));
        assertNull(h.getBackColor("loanamt", 0));
        // The loan tab carries the "(有修改)" message only when an entry row differs, which first
        // happens for version 2.
        assertNull(((TabPage) h.getControl("pg_loan")).getMessage());

        h = openVersion(v, 1);
        assertNotNull(h.getBackColor("currency", -1));
        assertNull(h.getBackColor("remark", -1));
        assertNotNull(h.getBackColor("loanamt", 0));
        assertEquals("(有修改)", ((TabPage) h.getControl("pg_loan")).getMessage());
        assertFalse(h.getModel().getDataChanged());
    }

    /** coverNowPageInfo leaves header fields ending in _id and multilanguagetext as the page had them. */
    @Test
    void historyPageSkipsIdSuffixAndMultilanguageText() {
        // The page keeps its own src_id 5 and "now" rather than the version's 3 and "old", while
        // the entry row takes the version's loanamt 10 and shows an empty multilanguagetext
        // instead of "oldrow".
        BillView h = openVersion(open(), 0);
        assertEquals(5L, h.getModel().getValue("src_id"));
        assertEquals("now", h.getModel().getValue("multilanguagetext"));
        DynamicObject row = h.getModel().getEntryRowEntity("entry_loan", 0);
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal("loanamt")));
        assertEquals("", row.getString("multilanguagetext"));
    }

    /** V3 */
    @Test
    void applyNoOpensApplyBill() {
        BillView v = open();
        // Index 0 is the apply bill because this is the first form shown from this view.
        v.hyperLink("h_applybillno", 0);
        BillShowParameter p = (BillShowParameter) v.getShownForms().get(0);
        // Pk 7 is the applyid every seeded version carries, and the apply bill opens for editing.
        assertEquals(Arrays.asList("tst_apply", 7L, OperationStatus.EDIT), Arrays.asList(p.getFormId(), p.getPkId(), p.getStatus()));
    }

    /** V4, with setModifyData's display forms. */
    @Test
    void modifyTabListsChangesAgainstComparisonBill() throws Exception {
        // The expected map is keyed by field caption, with the comparison bill on the left of "|"
        // and the live bill on the right.
        BillView v = open();
        DynamicObject c = DataStore.copy(bill);
        // billno and src_id differ as well but produce no change row.
        Object[] kv = {"billno", "X", "src_id", 9L, "remark", "r0", "amount", new BigDecimal("1.23456789"), "isx", true,
                "bizdate", d("2024-03-05"), "currency", cny, "kind", "b"};
        for (int i = 0; i < kv.length; i += 2) {
            c.set((String) kv[i], kv[i + 1]);
        }
        c.getDynamicObjectCollection("entry_loan").get(0).set("loanamt", BigDecimal.ONE);
        ModifyPlugin.compare = c;
        v.selectTab("tab", "pg_change");
        Map<String, String> expected = new HashMap<>();
        expected.put("备注", "r0|r2");
        // Both sides are shown with six decimals, so 1.23456789 rounds to 1.234568 and 200 reads
        // 200.000000.
        expected.put("金额", "1.234568|200.000000");
        expected.put("是否", "是|否");
        expected.put("日期", "2024-03-05|2024-03-06");
        expected.put("币别", "CNY|USD");
        expected.put("类型", "[b]|[a]");
        // A differing entry is listed as one row named after the entry, with empty before and
        // after values.
        expected.put("entry_loan有修改", "|");
        assertEquals(expected, changes(v));

        // Only remark differs from this second comparison bill, and after submit the listing shows
        // just that row, so the operation rebuilds the tab from the comparison bill set at that
        // point.
        c = DataStore.copy(bill);
        c.set("remark", "r9");
        ModifyPlugin.compare = c;
        assertTrue(v.invokeOperation("submit").isSuccess());
        assertEquals(Collections.singletonMap("备注", "r9|r2"), changes(v));
    }

    /**
     * Keys on the fieldname column, so two change rows with the same caption would collapse into
     * one entry.
     */
    private static Map<String, String> changes(BillView v) {
        Map<String, String> shown = new HashMap<>();
        for (DynamicObject row : v.getModel().getEntryEntity("entry_change")) {
            shown.put(row.getString("fieldname"), row.get("before") + "|" + row.get("after"));
        }
        return shown;
    }
}
