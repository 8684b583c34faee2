/*
 * Tests list-form plug-in behaviour against an in-memory host. Each test seeds DataStore with
 * orgs, permissions, financial-org types, banks, accounts and bills, then opens a list through
 * FormHost. It fires host events (set filter, search click, F7 select, bill show, item click,
 * operations) and checks the resulting QFilters, page cache entries and filter combo items. The
 * rows helper evaluates returned QFilters against the stored rows, so most filters are judged by
 * which rows they let through rather than by text alone. DataStore, RequestContext and the
 * FormMetadata cache are static, so seed resets them before every test.
 */
package kd.tmc.fbp.formplugin.list;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.FormMetadata;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class ListJobsTest {

    /**
     * Ids of the four financial-org types, registered in seed with numbers 01 to 04. Combo and F7
     * assertions compare against them as strings; ACCT is the bank-account entity used by acct and
     * the account F7 tests.
     */
    private static final String BANK = "615763944224700416", CLR = "615764075489639424",
            TP = "622211932153277440", FC = "630840871381746688", ACCT = "bd_accountbanks";
    /**
     * Primary keys captured in seed so assertions can name rows; accounts and banks that no
     * assertion refers to are created without keeping their key.
     */
    private long c1, c2, b1, b2, pay, a1, a2, a4, p1, p2, p3;

    @BeforeEach
    public void seed() {
        // Static stores survive between tests, so data and cached metadata are cleared first, and
        // user 1 with login org 101 is set as the baseline every test starts from.
        DataStore.clear();
        FormMetadata.clearCache();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(101L);
        // User 1 gets orgs 101 and 102 under app cas but 103 only under gl, so cas lists authorize
        // [101, 102]; l1 relies on this to drop P-3.
        for (long org : new long[]{101, 102, 103}) {
            DataStore.add("bos_org", "id", org, "name", "O" + org);
            DataStore.add("perm_userorg", "user", 1L, "org", org, "app", org == 103 ? "gl" : "cas", "permitem", "47150e89000000ac");
        }
        String[][] types = {{BANK, "01"}, {CLR, "02"}, {TP, "03"}, {FC, "04"}};
        for (String[] t : types) {
            DataStore.add("bd_finorgtype", "id", Long.valueOf(t[0]), "number", t[1], "enable", "1");
        }
        // Virtual is flagged virtual and should never show up; l8 expects every institution except
        // it from the bank F7.
        c1 = id("bd_bankcgsetting", "name", "ICBC");
        c2 = id("bd_bankcgsetting", "name", "CCB");
        b1 = bank("ICBC-1", BANK, c1, false);
        b2 = bank("CCB-1", BANK, c2, false);
        pay = bank("Pay", TP, null, false);
        long fin = bank("FinCo", FC, null, false), clr = bank("Clear", CLR, null, false);
        bank("Virtual", BANK, c1, true);
        // Org 101 holds 6001 on ICBC-1 (bank type) and 6002 on Pay (third-party type), while 6003
        // on FinCo is virtual. That is why org 101 yields financial types [BANK, TP]. Org 102
        // holds 6004 (bank), 6005 (clearing) and 6006 (finance company), giving [BANK, CLR, FC].
        a1 = acct("6001", 101, b1, false);
        a2 = acct("6002", 101, pay, false);
        acct("6003", 101, fin, true);
        a4 = acct("6004", 102, b2, false);
        acct("6005", 102, clr, false);
        acct("6006", 102, fin, false);
        acct("6007", 103, b1, false);
        // One agent-pay bill per company, so an org filter can be checked by which bill numbers
        // survive.
        p1 = id("cas_agentpaybill", "billno", "P-1", "company", 101L);
        p2 = id("cas_agentpaybill", "billno", "P-2", "company", 102L);
        p3 = id("cas_agentpaybill", "billno", "P-3", "company", 103L);
        // T-3 sits on the virtual account 6008 of bank ICBC-1, so a category filter on c1 alone
        // would match it; l9 expects only T-1, which shows virtual accounts are excluded.
        id("bei_transdetail", "billno", "T-1", "accountbank", a1);
        id("bei_transdetail", "billno", "T-2", "accountbank", a2);
        id("bei_transdetail", "billno", "T-3", "accountbank", acct("6008", 101, b1, true));
    }

    /**
     * Adds a row from alternating field/value pairs and returns its generated key. The cast
     * assumes DataStore assigns Long keys.
     */
    private static long id(String entity, Object... kv) {
        return (Long) DataStore.add(entity, kv).getPkValue();
    }

    /**
     * The type id is stored as Long to match the finorgtype rows; cate is null for institutions
     * without a bank category.
     */
    private static long bank(String name, String type, Long cate, boolean virtual) {
        return id("bd_finorginfo", "name", name, "finorgtype", Long.valueOf(type), "bank_cate", cate, "isvirtual", virtual);
    }

    private static long acct(String number, long company, long bank, boolean virtual) {
        return id(ACCT, "bankaccountnumber", number, "company", company, "bank", bank, "isvirtual", virtual);
    }

    /**
     * Opens a list without firing filter-container init, so no trade combos are built; use trade
     * when combos are needed.
     */
    private static ListView list(String entity, String app) {
        ListShowParameter p = ShowFormHelper.createShowListForm(entity, false);
        p.setAppId(app);
        return (ListView) FormHost.show(p);
    }

    /**
     * Fires filter-container init after showing, which builds the chained combos and default
     * company that the trade-filter tests read.
     */
    private static ListView trade(String entity) {
        ListView v = list(entity, "cas");
        v.fireFilterContainerInit();
        return v;
    }

    /** The values of field of the stored rows that pass every filter. */
    private static List<String> rows(String entity, String field, List<QFilter> filters) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : DataStore.rows(entity)) {
            if (filters.stream().allMatch(f -> f.test(row))) {
                out.add(row.getString(field));
            }
        }
        return out;
    }

    /**
     * Collects the combo values of each common filter column whose field name matches. The result
     * is empty when no column matches or the column has no items.
     */
    private static List<String> combo(ListView v, String field) {
        FilterContainer container = v.getControl("filtercontainerap");
        List<String> values = new ArrayList<>();
        for (FilterColumn c : container.getCommonFilterColumns()) {
            if (c.getFieldName().equals(field)) {
                ((CommonFilterColumn) c).getComboItems().stream().map(ComboItem::getValue).forEach(values::add);
            }
        }
        return values;
    }

    /**
     * Builds the search-click value map with each value as a one-element string list, so 101
     * becomes "101" and "" stays "". The arguments must come in pairs, or kv[i + 1] throws. The
     * lists are mutable, so the handler may rewrite them.
     */
    private static Map<String, List<Object>> vals(Object... kv) {
        Map<String, List<Object>> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], new ArrayList<>(Collections.singletonList(String.valueOf(kv[i + 1]))));
        }
        return m;
    }

    /**
     * Returns a mutable copy because handlers append to the list; for example, cas_bankjournal
     * gets an extra virtual-account filter.
     */
    private static List<QFilter> filters(QFilter... f) {
        return new ArrayList<>(asList(f));
    }

    @Test
    public void l1AuthorizedOrgFilterOnAListWithoutMainOrg() {
        // With no org filter supplied, the main-org filter limits bills to the cas-authorized orgs
        // 101 and 102. The page cache records an empty selection.
        ListView v = list("cas_agentpaybill", "cas");
        SetFilterEvent e = v.fireSetFilter(new ArrayList<>());
        assertEquals(asList("P-1", "P-2"), rows("cas_agentpaybill", "billno", Collections.singletonList(e.getMainOrgQFilter())));
        assertEquals("[]", v.getPageCache().get("selectedFilterOrgs"));
    }

    @Test
    public void existingOrgFilterIsCachedAndKeepsTheAuthorizedFilterOut() {
        ListView v = list("cas_agentpaybill", "cas");
        // An explicit company filter suppresses the authorized-org filter and is cached. Later, a
        // search-click value replaces the cache ([102] yields only P-2). Clearing the company
        // value restores the authorized filter "in [101, 102]".
        SetFilterEvent e = v.fireSetFilter(filters(new QFilter("company.id", "=", 103L)));
        assertNull(e.getMainOrgQFilter());
        assertEquals("[103]", v.getPageCache().get("selectedFilterOrgs"));
        v.fireSetFilter(filters(new QFilter("company.id", "in", asList(101L, 103L))));
        assertEquals("[101,103]", v.getPageCache().get("selectedFilterOrgs"));
        v.fireSearchClick(null, vals("company.id", 102));
        e = v.fireSetFilter(new ArrayList<>());
        assertEquals(asList("P-2"), rows("cas_agentpaybill", "billno", e.getQFilters()));
        assertEquals("[102]", v.getPageCache().get("selectedFilterOrgs"));
        v.fireSearchClick(null, vals("company.id", ""));
        assertEquals("company.id in [101, 102]", v.fireSetFilter(new ArrayList<>()).getMainOrgQFilter().toString());
    }

    @Test
    public void hyperlinkListTakesCallerFiltersAndAccountListsNeedCasOrAm() {
        ListShowParameter p = ShowFormHelper.createShowListForm("cas_agentpaybill", false);
        p.setAppId("cas");
        // A list opened by hyperlink ignores the filters passed to set filter and keeps only the
        // caller's list-filter QFilters. An account list under am gets an empty org list because
        // no permission rows exist for am, while under gl it gets no main-org filter at all.
        p.getCustomParams().put("isopenbyhyperlink", true);
        p.getListFilterParameter().getQFilters().add(new QFilter("billno", "=", "P-3"));
        ListView v = (ListView) FormHost.show(p);
        SetFilterEvent e = v.fireSetFilter(filters(new QFilter("company.id", "=", 101L)));
        assertEquals("[billno = P-3]", e.getQFilters().toString());
        assertNull(e.getMainOrgQFilter());
        assertEquals("company.id in []", list(ACCT, "am").fireSetFilter(new ArrayList<>()).getMainOrgQFilter().toString());
        assertNull(list(ACCT, "gl").fireSetFilter(new ArrayList<>()).getMainOrgQFilter());
    }

    @Test
    public void l2OpenedBillGetsTheSelectedFilterOrgs() {
        ListView v = list("cas_agentpaybill", "cas");
        // The orgs cached by set filter are copied into the custom params of the bill form opened
        // from the list. assertSame proves the event's parameter is the one actually shown.
        v.fireSetFilter(filters(new QFilter("company.id", "=", 101L)));
        v.setSelectedRows(new ListSelectedRow(p1));
        BeforeShowBillFormEvent e = v.fireBeforeShowBill();
        assertEquals("[101]", e.getParameter().getCustomParams().get("selectedFilterOrgs"));
        assertSame(e.getParameter(), v.getShownForms().get(0));
    }

    @Test
    public void l3OperationLogOfTheSelectedBills() {
        ListView v = list("cas_agentpaybill", "cas");
        // Both selected bill keys are passed, in selection order, to the modal operation-log form.
        v.setSelectedRows(new ListSelectedRow(p1), new ListSelectedRow(p3));
        v.itemClick("bar_operlog");
        FormShowParameter shown = v.getShownForms().get(0);
        assertEquals("tmc_operationlog", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(asList(p1, p3), shown.getCustomParam("biz_obj"));
    }

    @Test
    public void l4BankLogOfTheFirstSelectedBill() {
        // Three bank logs, each with one entry: only the first (P-2 on cas_agentpaybill) should
        // match. The second shares the bill number but has another bill type, and the third has
        // another bill number.
        for (String[] log : new String[][]{{"P-2", "cas_agentpaybill"}, {"P-2", "cas_paybill"}, {"P-1", "cas_agentpaybill"}}) {
            DynamicObject row = DataStore.newObject("bei_banklog");
            row.getDynamicObjectCollection("entryentity").addNew().set("e_billnumber", log[0]);
            row.getDynamicObjectCollection("entryentity").get(0).set("e_billtype", log[1]);
            DataStore.save(row);
        }
        ListView v = list("cas_agentpaybill", "cas");
        // Only the first selected bill, P-2, drives the log list, even though P-1 is also
        // selected.
        v.setSelectedRows(new ListSelectedRow(p2), new ListSelectedRow(p1));
        v.invokeOperation("showlog");
        ListShowParameter shown = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("bei_banklog", shown.getBillFormId());
        assertEquals("P-2", shown.getCustomParam("trackBillNo"));
        List<String> logs = rows("bei_banklog", "id", Collections.singletonList(shown.getListFilterParameter().getFilter()));
        assertEquals(1, logs.size());
        assertEquals("cas_agentpaybill", DataStore.load("bei_banklog", Long.valueOf(logs.get(0)))
                .getDynamicObjectCollection("entryentity").get(0).getString("e_billtype"));
    }

    @Test
    public void l5AccountF7LimitedToAuthorizedOrgs() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so the
        // use-org table created here persists for the insert and delete below.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1"); Statement s = c.createStatement()) {
            s.execute("drop table if exists t_bd_accountbanks_u");
            s.execute("create table t_bd_accountbanks_u (fdataid bigint, fuseorgid bigint)");
        }
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1");
             PreparedStatement s = c.prepareStatement("insert into t_bd_accountbanks_u values (?, ?)")) {
            // Use-org rows put a1 in 101, a4 in 102 and a2 in 103. The account F7 therefore lists
            // 6001 and 6004 but not 6002, even though 6002 belongs to company 101.
            long[][] rows = {{a1, 101}, {a4, 102}, {a2, 103}};
            for (long[] row : rows) {
                s.setLong(1, row[0]);
                s.setLong(2, row[1]);
                s.execute();
            }
        }
        ListView v = list("cas_agentpaybill", "cas");
        BeforeFilterF7SelectEvent e = v.fireFilterF7("accountbank.id", ACCT);
        assertEquals(asList("6001", "6004"), rows(ACCT, "bankaccountnumber", e.getQfilters()));
        // The cash-account F7 on the list, and the account F7 on the balance-adjust form, are both
        // expected to get a plain "org in" filter over the authorized orgs.
        assertEquals("[org in [101, 102]]", v.fireFilterF7("accountcash.id", "cas_accountcash").getQfilters().toString());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cas_balanceadjust");
        p.setAppId("cas");
        FormView form = (FormView) FormHost.show(p, Collections.singletonMap("formId", "cas_balanceadjust"));
        assertEquals("[org in [101, 102]]", form.fireFilterF7("accountbank.id", ACCT).getQfilters().toString());
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1"); Statement s = c.createStatement()) {
            // Leaving only the org-103 row means no account is usable by an authorized org, so the
            // F7 must match nothing rather than fall back to all accounts.
            s.execute("delete from t_bd_accountbanks_u where fuseorgid <> 103");
        }
        assertEquals(Collections.emptyList(), rows(ACCT, "bankaccountnumber", v.fireFilterF7("accountbank.id", ACCT).getQfilters()));
    }

    @Test
    public void l6FirstOpenBuildsTheChainedCombos() {
        // First open defaults the company to login org 101. The category combo holds only c1
        // because Pay has no category and the virtual accounts are left out. The account combo
        // holds only a1.
        ListView v = trade("bei_transdetail");
        FilterContainer container = v.getControl("filtercontainerap");
        assertEquals(asList((Object) "101"), ((CommonFilterColumn) container.getCommonFilterColumns().get(0)).getDefaultValues());
        assertEquals(asList(BANK, TP), combo(v, "financialtype.name"));
        assertEquals(asList(String.valueOf(c1)), combo(v, "bank.bank_cate.name"));
        assertEquals(asList(String.valueOf(a1)), combo(v, "accountbank.bankaccountnumber"));
    }

    @Test
    public void financialTypeComboKeepsTheTypesTheCompanyHas() {
        // For org 102 the types come from its three accounts. Org 999, which has no accounts or
        // permission, is expected to yield the same types as org 101.
        RequestContext.get().setOrgId(102L);
        assertEquals(asList(BANK, CLR, FC), combo(trade("bei_transdetail"), "financialtype.name"));
        RequestContext.get().setOrgId(999L);
        assertEquals(asList(BANK, TP), combo(trade("bei_transdetail"), "financialtype.name"));
    }

    @Test
    public void l7SearchClearsDependentValuesAndRebuildsCombos() {
        ListView v = trade("bei_transdetail");
        // Changing the financial type clears the category and account values chosen below it. With
        // the third-party type, the "category" combo lists the Pay institution itself, and the
        // account combo lists 6002.
        v.fireSearchClick("financialtype.id", vals("company.id", 101, "financialtype.id", TP, "bank.bank_cate.id", c1, "accountbank.id", a1));
        assertEquals(Collections.emptyList(), v.getControlFilters().getFilter("bank.bank_cate.id"));
        assertEquals(Collections.emptyList(), v.getControlFilters().getFilter("accountbank.id"));
        assertEquals(asList(String.valueOf(pay)), combo(v, "bank.bank_cate.name"));
        assertEquals(asList(String.valueOf(a2)), combo(v, "accountbank.bankaccountnumber"));
        v.fireSearchClick("company.id", vals("company.id", 102));
        assertEquals(asList(BANK, CLR, FC), combo(v, "financialtype.name"));
        // The financial-type F7 is limited to the same type ids that the combo offers for the
        // current company.
        assertEquals("[id in [" + BANK + ", " + CLR + ", " + FC + "]]", v.fireFilterF7("financialtype.id", "bd_finorgtype").getQfilters().toString());
        v.fireSearchClick("company.id", vals("company.id", 101));
        assertEquals(asList(BANK, TP), combo(v, "financialtype.name"));
    }

    @Test
    public void searchClearsOnlyWhatDependsOnTheChangedColumn() {
        ListView v = trade("bei_transdetail");
        ControlFilters cf = v.getControlFilters();
        // Changing the category clears the account but keeps the category. A search with no
        // changed column keeps a1, but because a1 is not an account of company 102 its value is
        // reset to "".
        v.fireSearchClick("bank.bank_cate.id", vals("company.id", 101, "bank.bank_cate.id", c1, "accountbank.id", a1));
        assertEquals(asList((Object) String.valueOf(c1)), cf.getFilter("bank.bank_cate.id"));
        assertEquals(Collections.emptyList(), cf.getFilter("accountbank.id"));
        v.fireSearchClick(null, vals("company.id", 102, "accountbank.id", a1));
        assertEquals(asList((Object) ""), cf.getFilter("accountbank.id"));
        ListView unrestricted = trade("bei_transdetail");
        // With company and category both empty, the account combo spans the authorized orgs, and
        // only a1 and a4 are expected.
        unrestricted.fireSearchClick(null, vals("company.id", "", "bank.bank_cate.id", ""));
        assertEquals(asList(String.valueOf(a1), String.valueOf(a4)), combo(unrestricted, "accountbank.bankaccountnumber"));
    }

    @Test
    public void l8PickersInsideTheTradeFilter() {
        ListView v = trade("bei_transdetail");
        v.fireSearchClick(null, vals("company.id", 101));
        // The account F7 follows the company searched (101 gives 6001). The bank F7 lists all
        // non-virtual institutions in insertion order.
        assertEquals(asList("6001"), rows(ACCT, "bankaccountnumber", v.fireFilterF7("accountbank.id", ACCT).getQfilters()));
        assertEquals(asList("ICBC-1", "CCB-1", "Pay", "FinCo", "Clear"),
                rows("bd_finorginfo", "name", v.fireFilterF7("bank.id", "bd_finorginfo").getQfilters()));
        assertEquals("[id in [" + c1 + "]]", v.fireFilterF7("bank.bank_cate.id", "bd_bankcgsetting").getQfilters().toString());
        ListShowParameter p = ShowFormHelper.createShowListForm("bei_transdetail", false);
        p.setAppId("cas");
        // setDefaultFilters with an empty company opens the list with no company restriction, so
        // the category F7 offers both ICBC and CCB instead of only c1.
        p.getCustomParams().put("setDefaultFilters", true);
        p.getCustomParams().put("company.id", "");
        ListView all = (ListView) FormHost.show(p);
        all.fireFilterContainerInit();
        assertEquals(asList("ICBC", "CCB"), rows("bd_bankcgsetting", "name", all.fireFilterF7("bank.bank_cate.id", "bd_bankcgsetting").getQfilters()));
        assertEquals("[id in [" + BANK + ", " + TP + "]]", v.fireFilterF7("financialtype.id", "bd_finorgtype").getQfilters().toString());
        // After choosing the third-party type, the category F7 is redirected to the institution
        // entity and limited to Pay.
        v.fireSearchClick("financialtype.id", vals("company.id", 101, "financialtype.id", TP));
        BeforeFilterF7SelectEvent e = v.fireFilterF7("bank.bank_cate.id", "bd_bankcgsetting");
        assertEquals("bd_finorginfo", e.getRefEntityId());
        assertEquals("[id in [" + pay + "]]", e.getQfilters().toString());
    }

    @Test
    public void bankOrCategoryIdsAreProbedAgainstTheAccounts() {
        ListView v = trade("bei_transdetail");
        // The value in the category column may be a bank id or a category id. b2 is a bank, so it
        // becomes a bank.id filter, while c2 stays a category filter. In cas_bankjournal, the
        // nested category filter holding Pay's id is rewritten to bank.id, the top-level c1 filter
        // is kept, and a virtual-account exclusion is appended.
        v.getControlFilters().setFilter("bank.bank_cate.id", asList((Object) String.valueOf(b2)));
        assertEquals("bank.id in [" + b2 + "]", v.fireFilterF7("accountbank.id", ACCT).getQfilters().get(0).toString());
        v.getControlFilters().setFilter("bank.bank_cate.id", asList((Object) String.valueOf(c2)));
        assertEquals("bank.bank_cate.id in [" + c2 + "]", v.fireFilterF7("accountbank.id", ACCT).getQfilters().get(0).toString());
        QFilter nested = new QFilter("company.id", "=", 101L).and(new QFilter("bank.bank_cate.id", "=", pay));
        SetFilterEvent e = list("cas_bankjournal", "cas").fireSetFilter(filters(new QFilter("bank.bank_cate.id", "=", c1), nested));
        assertEquals("[bank.bank_cate.id = " + c1 + ", company.id = 101 and (bank.id = " + pay + "), accountbank.isvirtual = false]",
                e.getQFilters().toString());
    }

    @Test
    public void l9ListFilterRenamedRepathedAndVirtualExcluded() {
        ListView v = trade("bei_transdetail");
        // On bei_transdetail the category filter is re-pathed through accountbank. T-3 is excluded
        // because its account is virtual. After the third-party type is chosen, the same column
        // maps to accountbank.bank.id and matches T-2.
        SetFilterEvent e = v.fireSetFilter(filters(new QFilter("bank.bank_cate.id", "in", asList(c1, c2))));
        assertEquals("accountbank.bank.bank_cate.id", e.getQFilters().get(0).getProperty());
        assertEquals(asList("T-1"), rows("bei_transdetail", "billno", e.getQFilters()));
        v.fireSearchClick("financialtype.id", vals("company.id", 101, "financialtype.id", TP));
        e = v.fireSetFilter(filters(new QFilter("bank.bank_cate.id", "in", asList(pay))));
        assertEquals("accountbank.bank.id", e.getQFilters().get(0).getProperty());
        assertEquals(asList("T-2"), rows("bei_transdetail", "billno", e.getQFilters()));
    }

    @Test
    public void theFourBeiEntitiesRepathThroughTheAccount() {
        // Every bei entity gets both conditions of a compound filter re-pathed through
        // accountbank, with financialtype mapped to the bank's finorgtype. cas_bankjournal is the
        // control and stays unchanged; the entity name is the failure message.
        for (String entity : asList("bei_bankbalance", "bei_transdetail", "bei_elecreceipt", "bei_transdetail_error", "cas_bankjournal")) {
            QFilter f = new QFilter("bank.id", "=", 7L).and(new QFilter("financialtype.id", "=", 8L));
            String expected = entity.startsWith("bei") ? "accountbank.bank.id = 7 and (accountbank.bank.finorgtype.id = 8)"
                    : "bank.id = 7 and (financialtype.id = 8)";
            assertEquals(expected, list(entity, "cas").fireSetFilter(filters(f)).getQFilters().get(0).toString(), entity);
        }
    }
}
