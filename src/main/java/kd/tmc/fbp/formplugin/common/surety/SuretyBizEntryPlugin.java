/*
 * Manages a bill form's guarantee-deposit rows. It narrows the deposit-bill and bank-account
 * pickers, copies a chosen deposit bill's values into its row and locks them, and keeps the row's
 * start date, term and expiry date in step. When a saved bill opens, it rebuilds the rows from
 * deposit bills that point back to that bill. Handlers are attached in registerListener only for
 * controls the form actually has, and row edits reach per-field helpers through propertyChanged;
 * several helpers write without change events so their writes don't trigger further handlers.
 * Operations hold the deposit entry to one row when adding, saving or submitting.
 */
package kd.tmc.fbp.formplugin.common.surety;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillSourceEnum;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.GuaranteeEntryHelper;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * The plugin is shared by several bill entities; the entity name read from the data model picks
 * the filters and lookup paths, with special cases for cfm_creditlimit, lc_lettercredit,
 * lc_lettercredit_init and cdm_payablebill.
 */
public class SuretyBizEntryPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(SuretyBizEntryPlugin.class);

    /**
     * loadSurety reads only these fields from the loaded deposit bills. The two entry.* paths
     * bring in the deposit bill's own entry rows, which getSuretySource needs to match a debt bill
     * id and read its recorded source.
     */
    protected final String[] STPROPS = {"finorginfo",
            "currency", "amount", "surplusamount", "finorgother", "investorgtype",
            "settleaccount", "intdate", "term", "expiredate", "entry.debtbillid", "entry.suretysource"};

    @Override
    public void registerListener(EventObject e) {
        // Each control is checked before a listener is attached, so a form that lacks any of these
        // controls simply gets no handler for it.
        BasedataEdit account = this.getControl("suretyaccount");
        if (EmptyUtil.isNoEmpty(account))
            account.addBeforeF7SelectListener(this);

        BasedataEdit suretyBill = this.getControl("suretybill");
        if (EmptyUtil.isNoEmpty(suretyBill)) {
            suretyBill.addBeforeF7SelectListener(this);
        }

        EntryGrid entry = this.getControl("entry_surety");
        if (entry != null)
            entry.addHyperClickListener(this);

        TextEdit finOrgOther = this.getControl("suretyfinorgother");
        if (finOrgOther != null) {
            // A click on the free-text institution field goes to click(), which may open the
            // institution picker in its place.
            finOrgOther.addClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // The key is lower-cased before matching, so the case-labels must be written in lower
        // case.
        String key = source.getKey().toLowerCase();
        switch (key) {
            case "suretyfinorgother":{
                this.dealFinOrgOther();
                break;
            }
        }
    }

    /**
     * Acts on the current entry_surety row. When the row's counterparty type is OTHER, the free
     * text is left for typing and nothing opens. For any other type the click is passed to the
     * suretyfinorg picker; choosing an institution there fires propertyChanged, and
     * fillSuretyFinOrgOther then writes the institution's name into the text field.
     */
    private void dealFinOrgOther() {
        int indexRow = this.getModel().getEntryCurrentRowIndex("entry_surety");
        DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry_surety", indexRow);
        String investOrgType = rowInfo.getString("suretyinvestorgtype");
        if (OppUnitTypeEnum.OTHER.getValue().equals(investOrgType)) {
            return;
        }

        BasedataEdit control = this.getControl("suretyfinorg");
        control.click();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        // New deposit rows get the HAND source and the combo without OTHER (newSuretyEntry). Rows
        // added to entryentity1 get the localized default category text instead.
        if ("entry_surety".equals(entryName)) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                int index = row.getRowIndex();
                // Rows without a valid position are skipped, because the helpers below address
                // rows by index.
                if (index >= 0) {
                    newSuretyEntry(index);
                }
            }
        } else if ("entryentity1".equals(entryName)) {
            //担保分录-担保分类-默认为票据池
            String notePool = ResManager.loadKDString("票据池", "SuretyBizEntryPlugin_4", "tmc-fbp-formplugin", new Object[0]);
            for (RowDataEntity row: e.getRowDataEntities()) {
                int index = row.getRowIndex();
                if (index >= 0) {
                    // Written without a change event, so adding a row doesn't run propertyChanged
                    // for the category field.
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteetype1", notePool, index);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // When the change-history helper has already filled the entries, the method returns early:
        // the rows are not reloaded from deposit bills and are not relocked.
        boolean loadEntry = BillChangeHistoryHelper.loadEntrysInfo(getView());
        if (loadEntry) {
            return;
        }

        Object pk = this.getModel().getDataEntity().getPkValue();
        // A bill with no key yet can't be referenced by any deposit bill. Returning here also
        // skips setEntryEnable.
        if (EmptyUtil.isEmpty(pk)) return;

        // Rows are rebuilt only for a bill stored in the database. The lock below runs for every
        // keyed bill either way.
        if (TmcDataServiceHelper.exists(pk, this.getModel().getDataEntityType().getName())) {
            this.loadSurety();
        }

        this.setEntryEnable();
    }


    /**
     * Two pickers are narrowed here: the bank account of a deposit row and the deposit bill
     * itself. Filters are appended to the list's existing ones.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();

        if ("suretyaccount".equals(propName)) {
            int rowIndex =  this.getModel().getEntryCurrentRowIndex("entry_surety");
            // Account filters apply only when the counterparty type is FINORGINFO: bank equals the
            // row's institution, the account's currencies include the row's currency, and company
            // equals the bill's organization. Each part is added only when its source value is
            // filled.
            if (StringUtils.equals((String) this.getModel().getValue("suretyinvestorgtype"), OppUnitTypeEnum.FINORGINFO.getValue())) {
                // 选择金融机构，账户只能选择该金融机构在企业的账户
                DynamicObject suretyFinOrg = (DynamicObject) this.getModel().getValue("suretyfinorg", rowIndex);
                if (EmptyUtil.isNoEmpty(suretyFinOrg)) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("bank", "=", suretyFinOrg.getPkValue()));
                }
                DynamicObject currency = (DynamicObject) this.getModel().getValue("suretycurrency", rowIndex);
                if (EmptyUtil.isNoEmpty(currency)) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("currency.fbasedataid.id", "=", currency.getPkValue()));
                }
                String orgProp = this.getBizPropName("org");
                // Returning here keeps the bank and currency filters already added; only the
                // company filter is dropped when the entity has no mapped organization field.
                if (EmptyUtil.isEmpty(orgProp)) return;
                DynamicObject org = (DynamicObject) this.getModel().getValue(orgProp);
                if (EmptyUtil.isNoEmpty(org)) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("company", "=", org.getPkValue()));
                }
            }
        } else if ("suretybill".equals(propName)) {
            String orgProp = this.getBizPropName("org");
            // With no mapped organization field, none of the deposit-bill filters below are added.
            if (EmptyUtil.isEmpty(orgProp)) return;
            DynamicObject org = (DynamicObject) this.getModel().getValue(orgProp);
            List<QFilter> filters = new ArrayList(2);
            if (EmptyUtil.isNoEmpty(org)) {
                filters.add(new QFilter("org", "=", org.getPkValue()));
            }

            // For letter-of-credit entities, a deposit can be picked only when the guarantee ways
            // include ENSUAMT and the margin rate is non-zero. Otherwise the always-false 1!=1
            // filter leaves the list empty.
            if (Arrays.asList("lc_lettercredit", "lc_lettercredit_init").contains(this.getModel().getDataEntityType().getName())) {
                //实体的保证方式字段支持多选
                String guaWay = (String) this.getModel().getValue("guarantee");
                // The multi-select value is stored comma-joined. Empty pieces are dropped, so
                // "a,,b" yields [a, b].
                List<String> guaWayList = Arrays.stream(guaWay.split(",")).filter(r -> EmptyUtil.isNoEmpty(r)).collect(Collectors.toList());
                BigDecimal proMisRate = (BigDecimal) this.getModel().getValue("promisrate");
                if (!guaWayList.contains(GuaranteeWayEnum.ENSUAMT.getNumberValue()) || EmptyUtil.isEmpty(proMisRate)
                        || proMisRate.compareTo(Constants.ZERO) == 0) {
                    filters.add(QFilter.of("1!=1"));
                }
            }

            // Entities that carry a deposit currency and amount restrict the list to that currency
            // and to deposits whose surplus covers the amount. For example, an amount of 500 hides
            // a deposit with 400 left.
            if(this.getModel().getDataEntity().containsProperty("suretycur") && EmptyUtil.isNoEmpty(
                    (DynamicObject)this.getModel().getValue("suretycur"))) {
                filters.add(new QFilter("currency", "=", ((DynamicObject)this.getModel().getValue("suretycur")).getPkValue()));
            }

            if(this.getModel().getDataEntity().containsProperty("suretymoney") && EmptyUtil.isNoEmpty(
                    (BigDecimal) this.getModel().getValue("suretymoney"))) {
                filters.add(new QFilter("surplusamount", ">=", this.getModel().getValue("suretymoney")));
            }

            QFilter suretyFilter ;
            // For credit limits, only limit-type deposits are offered. Of those, a deposit
            // qualifies if it has no credit link, or if none of its credit links is an open one
            // (notCloseIds lists deposits with an open link). Other entities are offered only
            // non-limit deposits.
            if (StringUtils.equals("cfm_creditlimit", this.getModel().getDataEntityType().getName())) {
                DynamicObjectCollection notCloseSureties  = QueryServiceHelper.query("fbd_suretybill", "id",
                        new QFilter[]{new QFilter(String.join(".","entry_credit","creditbillid","isclose"), "=", false)});
                List<Long> notCloseIds =  notCloseSureties.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                suretyFilter = new QFilter("investvarieties.islimitsurety", "=", true).and(new QFilter(
                        String.join(".","entry_credit","creditbillid"), "is null", null)
                        .or(new QFilter(String.join(".","entry_credit","creditbillid"), "is not null", null).and("id", "not in", notCloseIds)));
            } else {
                suretyFilter = new QFilter("investvarieties.islimitsurety", "=", false);
            }
            // The deposit type rule is turned into a list of ids from a separate query and then
            // applied as an id-in filter.
            DynamicObjectCollection suretyIds  = QueryServiceHelper.query("fbd_suretybill", "id",
                    new QFilter[]{suretyFilter});
            filters.add(new QFilter("id", "in", suretyIds.stream().map(d -> d.getLong("id")).collect(Collectors.toList())));
            logger.info("suretyBill filters:" + filters.toString());
            // Single select, because each row holds exactly one deposit bill.
            showParameter.setMultiSelect(false);
            showParameter.getListFilterParameter().getQFilters().addAll(filters);
        }
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String fieldName = source.getKey();
        int rowIndex = e.getRowIndex();

        Object value = e.getValue();
        // An empty value is not checked, so clearing the term always posts back.
        if (EmptyUtil.isEmpty(value)) return;
        if ("suretyterm".equals(fieldName)) {
            boolean rightFormat = TermHelper.isRightFormat(this.getModel(), this.getView(), value.toString());
            if (!rightFormat) {
                // A term in the wrong format is refused and the cell redrawn from the model, so the
                // typed text is not kept.
                e.setCancel(true);
                this.getView().updateView(fieldName, rowIndex);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        // Only the first change in the set is handled, and its row index is used for every helper
        // below.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "suretybill":{
                this.suretyBillChgEvt(rowIndex, newValue);
                break;
            }case "suretyintdate":{
                // A new start date recomputes the expiry and moves the expiry picker's lower
                // bound.
                this.intDateChgEvt(rowIndex);
                break;
            }case "suretyterm":{
                // Term drives expiry, and expiry drives term. Each helper writes without events,
                // so the two never call each other in a loop.
                this.calExpireDate(rowIndex);
                break;
            }case "suretyexpiredate":{
                this.calTermOrIntDate(rowIndex);
                break;
            }case "suretyfinorg":{
                // The account picker is filtered by bank, so a new institution clears the account;
                // the institution's name is then copied into the free-text field.
                this.clearPropsValue(rowIndex, "suretyaccount");
                this.fillSuretyFinOrgOther(rowIndex, (DynamicObject) newValue);
                break;
            }case "suretyinvestorgtype":{
                // Clearing suretyfinorg through setValue fires its own change, which also clears
                // the account, before the free text is cleared.
                this.clearPropsValue(rowIndex, "suretyfinorg", "suretyfinorgother");
                break;
            }case "suretycurrency":{
                // The account picker is filtered by currency, so a currency change invalidates the
                // chosen account.
                this.clearPropsValue(rowIndex, "suretyaccount");
                break;
            }
        }

    }

    private void fillSuretyFinOrgOther(int rowIndex, DynamicObject finOrgInfo) {
        // A cleared institution, as when the type changes, leaves the text for clearPropsValue to
        // handle.
        if (EmptyUtil.isNoEmpty(finOrgInfo)) {
            this.getModel().setValue("suretyfinorgother", finOrgInfo.get("name"), rowIndex);
        }
    }

    /**
     * Uses setValue, so each cleared field fires its own propertyChanged and the clears can
     * cascade.
     */
    private void clearPropsValue(int row, String... fields) {
        for (String field : fields) {
            this.getModel().setValue(field, null, row);
        }
    }

    /**
     * Only the term is recomputed here, from the start and expiry dates; it needs both dates and
     * is written without an event.
     */
    private void calTermOrIntDate(int rowIndex) {
        Date expireDate = (Date) this.getModel().getValue("suretyexpiredate", rowIndex);
        Date intDate = (Date) this.getModel().getValue("suretyintdate", rowIndex);
        if (EmptyUtil.isAnyoneEmpty(intDate, expireDate)) return;

        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "suretyterm",
                TermHelper.callTermLargeEqualZore(intDate, expireDate), rowIndex);
    }

    /**
     * The expiry picker's minimum is set to the day after the start date, so day 10 as the start
     * allows expiry from day 11. calExpireDate runs first with the current term.
     */
    private void intDateChgEvt(int rowIndex) {
        this.calExpireDate(rowIndex);
        Date intDate = (Date) this.getModel().getValue("suretyintdate", rowIndex);
        if (EmptyUtil.isNoEmpty(intDate)) {
            DateEdit expireDateEdit = (DateEdit) this.getView().getFlexControl("suretyexpiredate", rowIndex);
            expireDateEdit.setMinDate(DateUtils.getNextDay(intDate, 1));
        }
    }

    /**
     * TermHelper parses the term text and adds it to the start date. The result is written without
     * an event, so calTermOrIntDate does not run back.
     */
    private void calExpireDate(int rowIndex) {
        Date intDate = (Date) this.getModel().getValue("suretyintdate", rowIndex);
        String term = (String) this.getModel().getValue("suretyterm", rowIndex);
        if (EmptyUtil.isAnyoneEmpty(intDate, term)) return;

        Date expireDate = TermHelper.getDateByBaseDate4ymd(term, intDate);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "suretyexpiredate", expireDate, rowIndex);
    }

    /**
     * Picking a deposit bill first widens the type combo to include OTHER, so a copied OTHER value
     * can be shown. It then rejects a bill already used in another row, copies the bill's values,
     * marks the source HAND and locks the copied fields. Clearing the bill wipes those fields
     * without events.
     */
    private void suretyBillChgEvt(int rowIndex, Object newValue) {
        if(EmptyUtil.isNoEmpty(newValue)) {
            DynamicObject suretyBill = (DynamicObject) this.getModel().getValue("suretybill", rowIndex);
            if (EmptyUtil.isNoEmpty(newValue)) {
                setOrgTypeComboItem();
            } else {
                setOrgTypeComboItemWithOutOther();
            }
            // Clearing the field fires propertyChanged with null, which takes the else branch and
            // wipes the row.
            if (this.haveSelect(suretyBill, rowIndex)) {
                this.getModel().setValue("suretybill", null, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("已选择过该保证金，请重新选择。", "SuretyBizEntryPlugin_1", "tmc-fbp-formplugin", new Object[0]));
                return;
            }
            // The order matters, because these setValue calls fire handlers. The type clears
            // institution and text; the institution clears the account and writes its name; the
            // bill's own text and account are then written over those results.
            this.getModel().setValue("suretyinvestorgtype", suretyBill.getString("investorgtype"), rowIndex);
            this.getModel().setValue("suretyfinorg", suretyBill.getDynamicObject("finorginfo"), rowIndex);
            this.getModel().setValue("suretyfinorgother", suretyBill.getString("finorgother"), rowIndex);
            this.getModel().setValue("suretyaccount", suretyBill.getDynamicObject("settleaccount"), rowIndex);
            // Written without an event so the currency handler doesn't clear the account just
            // copied.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "suretycurrency", suretyBill.getDynamicObject("currency"), rowIndex);
            this.getModel().setValue("suretyamount", suretyBill.getBigDecimal("amount"), rowIndex);
            this.getModel().setValue("suretysurplusamount", suretyBill.getBigDecimal("surplusamount"), rowIndex);
            this.getModel().setValue("suretyintdate", suretyBill.getDate("intdate"), rowIndex);
            this.getModel().setValue("suretyterm", suretyBill.getString("term"), rowIndex);
            // The expiry is written last, so the bill's expiry replaces the one computed from
            // start date and term. Its change handler then rewrites the term from the two dates.
            this.getModel().setValue("suretyexpiredate", suretyBill.getDate("expiredate"), rowIndex);
            this.getModel().setValue("suretysource", BillSourceEnum.HAND.getValue(), rowIndex);
            //保证金币别。实体上如果有授信币别字段，则赋值
            if (this.getModel().getDataEntity().containsProperty("suretycur")) {
                // suretycur is a header field, so it is set without a row index.
                this.getModel().setValue("suretycur", suretyBill.get("currency"));
            }

            this.getView().setEnable(false, rowIndex, new String[]{"suretyfinorg", "suretyinvestorgtype", "suretyfinorgother",
                    "suretyaccount", "suretycurrency", "suretyamount", "suretysurplusamount",
                    "suretyintdate", "suretyterm", "suretyexpiredate", "suretysource"});
        } else {
            TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), rowIndex,
                    new String[]{"suretyinvestorgtype", "suretyfinorg", "suretyfinorgother", "suretyaccount", "suretycurrency", "suretyamount", "suretysurplusamount",
                            "suretyintdate", "suretyterm", "suretyexpiredate", "suretysource"});
        }
    }

    /**
     * Compares the bill's key with every other row's bill. The current row is skipped because it
     * already holds the new value. Both keys are cast to Long.
     */
    private boolean haveSelect(DynamicObject suretyBill, int rowIndex) {
        Long id = (Long) suretyBill.getPkValue();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry_surety");
        for (int i = 0; i < entrys.size(); i++) {
            if (i == rowIndex) continue;
            DynamicObject entry = entrys.get(i);
            DynamicObject existSuretyBill = entry.getDynamicObject("suretybill");
            if (EmptyUtil.isNoEmpty(existSuretyBill)) {
                Long existId = (Long) existSuretyBill.getPkValue();
                if (id.equals(existId))
                    return true;
            }
        }
        return false;
    }

    private void loadSurety() {
        // The bill's own id is matched against deposit entries: entry_credit.creditbillid for
        // credit limits, entry.debtbillid for everything else.
        Long id = getSuretySrcbillid();
        logger.info("loadSurety is srat:" + id);
        if (EmptyUtil.isEmpty(id)) return;
        QFilter idFilter ;
        if (StringUtils.equals("cfm_creditlimit", this.getModel().getDataEntityType().getName())) {
            idFilter = new QFilter("entry_credit.creditbillid", "=", id);
        } else {
            idFilter = new QFilter("entry.debtbillid", "=", id);
        }

        DynamicObject[] suretyBills =
                TmcDataServiceHelper.load("fbd_suretybill",
                        String.join(",", STPROPS), new QFilter[] { idFilter });
        if(EmptyUtil.isEmpty(suretyBills)) {
            String name = this.getModel().getDataEntityType().getName();
            logger.info("start to check:" + name);
            // A payable bill with no direct match is tried again using the application bill id
            // from getSourcebillid.
            if ("cdm_payablebill".equals(name)) {
                 // The reassigned id is also what getSuretySource matches below, so sources are
                 // then read from entries that point at the application bill.
                 id = getSourcebillid();
                 if(EmptyUtil.isEmpty(id)) {
                    logger.info("getSourcebillid id is null:");
                    return;
                }
                logger.info("start to check by sourceid" + id);
                idFilter = new QFilter("entry.debtbillid", "=", id);
                suretyBills =
                        TmcDataServiceHelper.load("fbd_suretybill",
                                String.join(",", STPROPS), new QFilter[] { idFilter });
            }

        } else {
            logger.info("fisrt suretyBills is null");
        }

        if(EmptyUtil.isEmpty(suretyBills)) {
            logger.info("second suretyBills is null");
            return;
        }
        logger.info(" suretyBills is not null");
        // One map per deposit bill, keyed by entry field name, for batchFillEntity.
        List<Map<String, Object>> suretyEntryList = new ArrayList(suretyBills.length);
        for (DynamicObject suretyBill : suretyBills) {
            Map<String, Object> suretyEntry = new HashMap(16);
            suretyEntry.put("suretybill", suretyBill.getPkValue());
            suretyEntry.put("suretyfinorg", suretyBill.getDynamicObject("finorginfo"));
            suretyEntry.put("suretyfinorgother", suretyBill.getString("finorgother"));
            suretyEntry.put("suretyinvestorgtype", suretyBill.getString("investorgtype"));
            suretyEntry.put("suretycurrency", suretyBill.getDynamicObject("currency"));
            suretyEntry.put("suretyamount", suretyBill.getBigDecimal("amount"));
            suretyEntry.put("suretysurplusamount", suretyBill.getBigDecimal("surplusamount"));
            suretyEntry.put("suretyaccount", suretyBill.getDynamicObject("settleaccount"));
            suretyEntry.put("suretyintdate", suretyBill.getDate("intdate"));
            suretyEntry.put("suretyterm", suretyBill.getString("term"));
            suretyEntry.put("suretyexpiredate", suretyBill.getDate("expiredate"));
            // Uses the deposit entry whose debtbillid equals id; if no entry matches, the source
            // falls back to HAND.
            suretyEntry.put("suretysource", getSuretySource(id, suretyBill));
            suretyEntryList.add(suretyEntry);
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        boolean dataChanged = this.getModel().getDataChanged();
        // Filling inside beginInit/endInit keeps propertyChanged from running on the loaded
        // values, so there is no duplicate check and no cascade of clears. The data-changed flag
        // is saved and restored so loading doesn't mark the bill as modified.
        model.beginInit();
        TmcViewInputHelper.batchFillEntity("entry_surety", model, suretyEntryList);
        GuaranteeEntryHelper.setCreditGuarantee(this.getModel());
        model.endInit();
        // The view is refreshed explicitly because the values were written in init mode.
        this.getView().updateView("entry_surety");
        this.getModel().setDataChanged(dataChanged);
        logger.info("loadSurety end");
    }

    /**
     * Returns the source of the first entry whose debtbillid equals id, else HAND. The Long equals
     * compares values, not references.
     */
    private String getSuretySource(Long id, DynamicObject suretyBill) {
        DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            Long debtBillId = entry.getLong("debtbillid");
            if (id.equals(debtBillId)) {
                return entry.getString("suretysource");
            }
        }
        return BillSourceEnum.HAND.getValue();
    }

    /**
     * A fresh row starts with source HAND, written without an event, and a combo without OTHER;
     * OTHER is offered only after a deposit bill is picked.
     */
    private void newSuretyEntry(int index) {
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "suretysource", BillSourceEnum.HAND.getValue(), index);
        setOrgTypeComboItemWithOutOther();
    }

    /**
     * 设置保证金下拉项 不设置 其他
     */
    private void setOrgTypeComboItemWithOutOther() {
        ComboEdit investOrgTypeCombo = this.getControl("suretyinvestorgtype");
        // Forms without the combo are left unchanged.
        if (EmptyUtil.isEmpty(investOrgTypeCombo)) return;
        List<ComboItem> comboItems = new ArrayList(3);
        comboItems.add(new ComboItem(new LocaleString(OppUnitTypeEnum.FINORGINFO.getName()), OppUnitTypeEnum.FINORGINFO.getValue()));
        comboItems.add(new ComboItem(new LocaleString(OppUnitTypeEnum.CUSTOMER.getName()), OppUnitTypeEnum.CUSTOMER.getValue()));
        comboItems.add(new ComboItem(new LocaleString(OppUnitTypeEnum.SUPPLIER.getName()), OppUnitTypeEnum.SUPPLIER.getValue()));
        investOrgTypeCombo.setComboItems(comboItems);
    }

    /**
     * 设置保证金下拉项
     */
    private void setOrgTypeComboItem() {
        // The same three items plus OTHER, so a deposit bill whose counterparty type is OTHER
        // shows a valid selection.
        ComboEdit investOrgTypeCombo = this.getControl("suretyinvestorgtype");
        List<ComboItem> comboItems = new ArrayList(3);
        comboItems.add(new ComboItem(new LocaleString(OppUnitTypeEnum.FINORGINFO.getName()), OppUnitTypeEnum.FINORGINFO.getValue()));
        comboItems.add(new ComboItem(new LocaleString(OppUnitTypeEnum.CUSTOMER.getName()), OppUnitTypeEnum.CUSTOMER.getValue()));
        comboItems.add(new ComboItem(new LocaleString(OppUnitTypeEnum.SUPPLIER.getName()), OppUnitTypeEnum.SUPPLIER.getValue()));
        comboItems.add(new ComboItem(new LocaleString(OppUnitTypeEnum.OTHER.getName()), OppUnitTypeEnum.OTHER.getValue()));
        investOrgTypeCombo.setComboItems(comboItems);
    }

    // 按当前业务实体取对应的字段名
    protected String getBizPropName(String prop) {
        // SuretyHelper maps the entity to its own field name. Callers treat an empty result as "no
        // such field" and stop filtering.
        String entityName = this.getModel().getDataEntityType().getName();
        return SuretyHelper.getBizPropName(entityName, prop);
    }

    /**
     * The key used to find deposit bills that reference this bill; subclasses may override it to
     * supply another id.
     */
    protected Long getSuretySrcbillid() {
        return (Long) this.getModel().getValue("id");
    }

    /**
     * sourcebillid is looked up first as an entry id of cdm_payablebill_ap_manual and then as a
     * header id of cdm_payablebill_apply. The header id of whichever is found is returned. A zero
     * or empty value, or no hit in either, gives null.
     */
    protected Long getSourcebillid() {
        Long entryId = (Long) this.getModel().getValue("sourcebillid");
        logger.info("sourcebillid is:" + entryId);
        if (EmptyUtil.isEmpty(entryId) || entryId == 0L) return null;
        QFilter idFilter = new QFilter("entryentity.id", "=", entryId);
        DynamicObject payableBillApply =
                QueryServiceHelper.queryOne("cdm_payablebill_ap_manual", "id",
                        new QFilter[]{idFilter});
        if(EmptyUtil.isEmpty(payableBillApply)) {
            logger.info("start to check cdm_payablebill_apply");
            QFilter oldIdFilter = new QFilter("id", "=", entryId);
            payableBillApply =
                    QueryServiceHelper.queryOne("cdm_payablebill_apply", "id",
                            new QFilter[]{oldIdFilter});
            if(EmptyUtil.isEmpty(payableBillApply)) {
                logger.info("check cdm_payablebill_apply is null");
                return null;
            }

        } else {
            logger.info("check cdm_payablebill_ap_manual has result");
        }
        return payableBillApply.getLong("id");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "suretybill":{
                int rowIndex = evt.getRowIndex();
                // A row index of -1 is ignored. A row whose deposit cell is empty shows a
                // not-found tip instead.
                if(rowIndex > -1){
                    DynamicObject entry = this.getModel().getEntryRowEntity("entry_surety", rowIndex);
                    DynamicObject suretyBill = entry.getDynamicObject("suretybill");
                    if(EmptyUtil.isNoEmpty(suretyBill)) {
                        BillShowParameter parameter = new BillShowParameter();
                        parameter.setFormId("fbd_suretybill");
                        parameter.setPkId(suretyBill.getLong("id"));
                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        // The deposit bill opens read-only in a new main tab.
                        parameter.setStatus(OperationStatus.VIEW);
                        this.getView().showForm(parameter);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "SuretyBizEntryPlugin_2", "tmc-fbp-formplugin", new Object[0]));
                    }
                }
                break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "addsuretyentry": {
                // Adding is refused once any deposit row exists, which caps the entry at one row.
                if (EmptyUtil.isNoEmpty(this.getModel().getEntryEntity("entry_surety"))) {
                    this.getView().showTipNotification(ResManager.loadKDString( "只能添加一条保证金记录。", "SuretyBizEntryPlugin_3", "tmc-fbp-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            }case "save":
            case "submit": {
                // Save and submit repeat the one-row check on the row count, since rows can arrive
                // by other paths than addsuretyentry.
                if (this.getModel().getEntryRowCount("entry_surety") > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能添加一条保证金记录。", "SuretyBizEntryPlugin_3", "tmc-fbp-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                // The form id is passed to the operation as a variable even when the check above
                // cancels it.
                formOperate.getOption().setVariableValue("formId", ((BillView) this.getView()).getFormId());
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case "addsuretyentry": {
                // The newly added row is locked like the loaded ones.
                this.addSuretyEvent();
                break;
            }
        }

    }

    private void addSuretyEvent() {
        this.setEntryEnable();
    }

    /**
     * Locks the copied detail fields on every deposit row. suretybill is not in the list, so the
     * bill choice stays editable while the details come from the chosen bill.
     */
    private void setEntryEnable() {
        int entryRowCount = this.getModel().getEntryRowCount("entry_surety");
        for (int i = 0; i < entryRowCount; i++) {
            this.getView().setEnable(false, i, new String[]{"suretyfinorg",
                    "suretyfinorgother", "suretyinvestorgtype", "suretycurrency", "suretyamount", "suretyinvestorgtype", "suretysurplusamount",
                    "suretyaccount", "suretyintdate", "suretyterm", "suretyexpiredate", "suretysource"});
        }
    }
}
