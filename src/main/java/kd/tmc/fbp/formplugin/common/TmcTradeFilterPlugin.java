/*
 * Adjusts the common filter bar and list query of treasury account lists so that company,
 * financial organization type, bank or bank category, and bank account choices narrow one another.
 * On init, filterContainerInit records the args, picks a first company once per page, trims the
 * financial type options for four entities, and fills the bank and account combos through
 * buildFilterContainer. On search, cacheCommonFilter stores the chosen values in fields and the
 * page cache, dependent values are cleared, and the combos are rebuilt.
 * filterContainerBeforeF7Select narrows lookup dialogs and setFilter rewrites bank properties in
 * the final query. Virtual accounts are always filtered out.
 */
package kd.tmc.fbp.formplugin.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class TmcTradeFilterPlugin extends AbstractTmcBillBaseList {
    /**
     * Selected company ids; after a search this can be the event's own value list, and
     * buildFilterContainer fills it with every company Long id when empty, so entries may be
     * Strings or Longs and readers convert through toString or String.valueOf.
     */
    protected List<Object> selectedOrgIdList = new ArrayList();
    protected List<Object> selectedAcctIdList = new ArrayList();
    protected List<Object> selectedBankIdList = new ArrayList();
    /**
     * Selected financial type ids as Longs; cacheCommonFilter replaces the content with one id,
     * while initFinorgType only appends its default when the page cache holds none.
     */
    protected List<Object> selectFinancialTypeIdList = new ArrayList(10);
    /**
     * Financial type combo items currently offered, set by initFinorgType and reused both to
     * refill the column and to bound the financialtype.id lookup.
     */
    protected List<ComboItem> existFinancialTypeList = new ArrayList(10);
    /**
     * Account banks matching the current company, bank and type selection, loaded by
     * initAccountBanks and read by the account and bank combo builders.
     */
    protected DynamicObjectCollection accountBanks;
    /**
     * Saved by filterContainerInit and dereferenced later by search clicks and lookups, so those
     * handlers need an earlier init in this instance.
     */
    private FilterContainerInitArgs initArgs;
    /**
     * Set to false by cacheFirstSelectedOrg on the first init of a page, which makes
     * filterContainerInit build the combos itself; search clicks build them explicitly instead.
     */
    private boolean isClickSearch = true;
    private static final Log LOGGER = LogFactory.getLog(TmcTradeFilterPlugin.class);

    /**
     * Narrows the lookup dialog of four filter fields from the values already in the list's
     * control filters; blank entries are dropped before ids are parsed to Long.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        ListView view = (ListView)this.getView();
        ControlFilters controlFilters = view.getControlFilters();
        List<Object> companyIds = controlFilters.getFilter("company.id");
        List<Long> newCompanyIds = companyIds.stream().filter((id) -> {
            return !"".equals(id);
        }).map((o) -> {
            return Long.parseLong(o.toString());
        }).collect(Collectors.toList());
        List<Object> bankCateIds = controlFilters.getFilter("bank.bank_cate.id");
        List<Long> newBankCateIds = bankCateIds.stream().filter((id) -> {
            return !"".equals(id);
        }).map((o) -> {
            return Long.parseLong(o.toString());
        }).collect(Collectors.toList());
        String entityTypeName;
        if ("accountbank.id".equals(fieldName)) {
            // The entity name decides how companies restrict accounts: the import entity uses the
            // base data filter over the company ids, other entities match the account's own
            // company.
            FilterContainer filterContainer = (FilterContainer)this.initArgs.getFilterContainerInitEvent().getSource();
            entityTypeName = filterContainer.getEntityType().getName();
            if (newCompanyIds.size() > 0) {
                if ("bei_betransdetail_imp".equals(entityTypeName)) {
                    args.getQfilters().add(BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", newCompanyIds, true));
                } else {
                    args.getQfilters().add(new QFilter("company.id", "in", newCompanyIds));
                }
            }

            // The bank field can hold bank ids or bank category ids, so one cached probe decides:
            // if any account bank has one of these values as bank.id they are matched as banks,
            // otherwise as categories.
            if (newBankCateIds.size() > 0) {
                DynamicObject acountBankTempDO = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id", new QFilter[]{new QFilter("bank.id", "in", newBankCateIds)});
                if (EmptyUtil.isNoEmpty(acountBankTempDO)) {
                    args.getQfilters().add(new QFilter("bank.id", "in", newBankCateIds));
                } else {
                    args.getQfilters().add(new QFilter("bank.bank_cate.id", "in", newBankCateIds));
                }
            }

            // A cached financial type id is turned into its type number so only accounts at that
            // kind of institution are offered.
            String selectFinancialTypeId = this.getPageCache().get("selectFinancialTypeId");
            if (selectFinancialTypeId != null) {
                QFilter typeQfilter = new QFilter("id", "=", Long.valueOf(selectFinancialTypeId));
                DynamicObject finorgType = TmcDataServiceHelper.loadSingleFromCache("bd_finorgtype", "id,number", new QFilter[]{typeQfilter});
                if (finorgType != null) {
                    String finorgTypeNumber = finorgType.getString("number");
                    args.getQfilters().add(new QFilter("bank.finorgtype.number", "=", finorgTypeNumber));
                }
            }

            args.getQfilters().add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        } else if ("bank.id".equals(fieldName)) {
            args.getQfilters().add(VisibleVirtualAcctHelper.notVirtualBankQf());
        } else {
            // For the four listed entities the bank category lookup is limited to categories or
            // institutions that really have non-virtual accounts for the selected company; other
            // entities and unknown type numbers get no extra filter here.
            String selectFinancialTypeId;
            if ("bank.bank_cate.id".equals(fieldName)) {
                FilterContainer filterContainer = (FilterContainer)this.initArgs.getFilterContainerInitEvent().getSource();
                entityTypeName = filterContainer.getEntityType().getName();
                if ("bei_bankbalance".equals(entityTypeName) || "bei_transdetail".equals(entityTypeName) || "bei_elecreceipt".equals(entityTypeName) || "bei_transdetail_error".equals(entityTypeName)) {
                    // Holds one company id, "" for no company restriction, or null after
                    // cacheCommonFilter removes it.
                    String orgId = this.getPageCache().get("company.id");
                    selectFinancialTypeId = this.getPageCache().get("selectFinancialTypeId");
                    if (selectFinancialTypeId != null) {
                        DynamicObject finorgtype = TmcDataServiceHelper.loadSingleFromCache("bd_finorgtype", "id,number", (new QFilter("id", "=", Long.valueOf(selectFinancialTypeId))).toArray());
                        if (finorgtype != null) {
                            String finorgTypeNumber = finorgtype.getString("number");
                            List bankFilters;
                            // Bank type: collects the bank categories of the company's accounts,
                            // or of every company in the company column when the cached company is
                            // empty or missing, then limits the lookup ids to them.
                            if (finorgTypeNumber.equals(FinOrgTypeEnum.BANK.getNumber())) {
                                if (orgId != null && !"".equals(orgId)) {
                                    bankFilters = this.getAccountBankFilterByOrgId(Collections.singletonList(Long.valueOf(orgId)));
                                } else {
                                    List<Long> allOrgIdList = this.getAllOrgIdList(this.initArgs);
                                    List<Object> queryList = (List)allOrgIdList.stream().map((e) -> {
                                        return e;
                                    }).collect(Collectors.toList());
                                    bankFilters = this.getAccountBankFilterByOrgId(queryList);
                                }

                                // Accounts without a bank, or whose bank has no category, are
                                // skipped by the non-empty checks so only real category ids reach
                                // the filter.
                                bankFilters.add(QFilter.isNotNull("bank"));
                                List<Long> cateIds = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "bank", (QFilter[])bankFilters.toArray(new QFilter[0])).values().stream().filter((t) -> {
                                    return EmptyUtil.isNoEmpty(t.getDynamicObject("bank"));
                                }).map((t) -> {
                                    return t.getDynamicObject("bank.bank_cate");
                                }).filter(EmptyUtil::isNoEmpty).map((t) -> {
                                    return t.getLong("id");
                                }).collect(Collectors.toList());
                                args.getQfilters().add(new QFilter("id", "in", cateIds));
                            } else if (finorgTypeNumber.equals(FinOrgTypeEnum.TRDPARTPAY.getNumber()) || finorgTypeNumber.equals(FinOrgTypeEnum.FINCOMP.getNumber()) || finorgTypeNumber.equals(FinOrgTypeEnum.CLEARINGHOUSE.getNumber())) {
                                args.setRefEntityId("bd_finorginfo");
                                List<QFilter> qfiltersAccount = new ArrayList(10);
                                qfiltersAccount.add(new QFilter("finorgtype", "=", Long.valueOf(selectFinancialTypeId)));
                                Map<Object, DynamicObject> finorgInfos = BusinessDataServiceHelper.loadFromCache("bd_finorginfo", "name,id", qfiltersAccount.toArray(new QFilter[0]));
                                List<Long> finorgInfoIds = finorgInfos.values().stream().map((e) -> {
                                    return e.getLong("id");
                                }).collect(Collectors.toList());
                                List<QFilter> accBankQfilter = new ArrayList(10);
                                if (orgId != null && !"".equals(orgId)) {
                                    accBankQfilter.add(new QFilter("company.id", "in", Collections.singletonList(Long.valueOf(orgId))));
                                }

                                accBankQfilter.add(new QFilter("bank", "in", finorgInfoIds));
                                accBankQfilter.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                                Map<Object, DynamicObject> accBanks = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id,bank.id", accBankQfilter.toArray(new QFilter[0]));
                                List<Long> cateIds = accBanks.values().stream().map((e) -> {
                                    return e.getLong("bank.id");
                                }).collect(Collectors.toList());
                                args.getQfilters().add(new QFilter("id", "in", cateIds));
                            }
                        }
                    } else {
                        List<QFilter> bankFilters = this.getAccountBankFilterByOrgId(Collections.singletonList(Long.valueOf(orgId)));
                        bankFilters.add(QFilter.isNotNull("bank"));
                        List<Long> cateIds = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "bank", bankFilters.toArray(new QFilter[0])).values().stream().filter((t) -> {
                            return EmptyUtil.isNoEmpty(t.getDynamicObject("bank"));
                        }).map((t) -> {
                            return t.getDynamicObject("bank.bank_cate");
                        }).filter(EmptyUtil::isNoEmpty).map((t) -> {
                            return t.getLong("id");
                        }).collect(Collectors.toList());
                        args.getQfilters().add(new QFilter("id", "in", cateIds));
                    }
                }
            } else if ("financialtype.id".equals(fieldName)) {
                List<Long> typeIds = this.existFinancialTypeList.stream().map((v) -> {
                    return Long.valueOf(v.getValue());
                }).collect(Collectors.toList());
                args.getQfilters().add(new QFilter("id", "in", typeIds));
            }
        }

    }

    /**
     * Builds account bank filters shared by the lookup code: the company condition is added only
     * for a non-empty id list, while clearinghouse institutions and virtual accounts are always
     * excluded.
     */
    private List<QFilter> getAccountBankFilterByOrgId(List<Object> orgIds) {
        List<QFilter> qfilters = new ArrayList(10);
        if (!EmptyUtil.isEmpty(orgIds)) {
            qfilters.add(new QFilter("company.id", "in", orgIds));
        }

        qfilters.add(new QFilter("bank.finorgtype.number", "!=", FinOrgTypeEnum.CLEARINGHOUSE.getNumber()));
        qfilters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        return qfilters;
    }

    /**
     * Rewrites the list query just before it runs; the before and after filters are logged so the
     * rewrite can be compared.
     */
    public void setFilter(SetFilterEvent e) {
        LOGGER.info("TmcTradeFilterPlugin变更前: " + e.getQFilters().toString());
        Iterator filterIterator = e.getQFilters().iterator();

        while(filterIterator.hasNext()) {
            QFilter qFilter = (QFilter)filterIterator.next();
            // A bank category condition becomes a bank id condition unless the cached type is the
            // bank type or, with nothing cached, the same condition matches some account bank.
            if ("bank.bank_cate.id".equals(qFilter.getProperty())) {
                if (!this.checkFinancialTypeIsBank(qFilter)) {
                    qFilter.__setProperty("bank.id");
                }
            }

            // Nested filters get the same rename, each checked on its own values.
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            nests.forEach((n) -> {
                if ("bank.bank_cate.id".equals(n.getFilter().getProperty()) && !this.checkFinancialTypeIsBank(n.getFilter())) {
                    n.getFilter().__setProperty("bank.id");
                }

            });
        }

        // The bank renaming above must happen first so a renamed bank.id condition is then moved
        // to accountbank.bank.id for these four entities, whose bank data is reached through the
        // accountbank reference.
        String entityTypeId = ((BillList)e.getSource()).getEntityId();
        if ("bei_bankbalance".equals(entityTypeId) || "bei_transdetail".equals(entityTypeId) || "bei_elecreceipt".equals(entityTypeId) || "bei_transdetail_error".equals(entityTypeId)) {
            e.getQFilters().forEach((filter) -> {
                this.updateProperty(filter);
                List<QFilter.QFilterNest> nests = filter.getNests(true);
                nests.forEach((n) -> {
                    this.updateProperty(n.getFilter());
                });
            });
        }

        e.getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctToBillQf());
        LOGGER.info("TmcTradeFilterPlugin变更后: " + e.getQFilters().toString());
    }

    /**
     * Handles a search: caches the custom filter values, reruns init with the saved args to
     * refresh financial types, clears dependent values, then rebuilds the combos from the new
     * selection.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        if (filterValues.containsKey("customfilter")) {
            this.cacheCommonFilter(this.getPageCache(), args.getSearchClickEvent());
        }

        this.filterContainerInit(this.initArgs);
        this.updateValueByCurrentCommon(args);
        this.buildFilterContainer(this.initArgs);
    }

    /**
     * Clears values that depend on the field just changed, in place in the search args: a new
     * financial type empties the bank category and account values, a new bank category empties the
     * account value.
     */
    private void updateValueByCurrentCommon(FilterContainerSearchClickArgs args) {
        if (null != args.getCurrentCommonFilter() && !args.getCurrentCommonFilter().isEmpty()) {
            String currentFieldName = (String)args.getCurrentCommonFilter().get("FieldName").get(0);
            List<Map<String, List<Object>>> customfilter = args.getFilterValues().get("customfilter");
            Iterator<Map<String, List<Object>>> iterator = customfilter.iterator();
            if (StringUtils.equalsIgnoreCase("financialtype.id", currentFieldName) || StringUtils.equalsIgnoreCase("bank.bank_cate.id", currentFieldName)) {
                // The nested loops are one pass over the custom filter items; items with an empty
                // field name list or value list are skipped, and the method returns when the items
                // run out.
                while(true) {
                    List fieldNameList;
                    List valueList;
                    do {
                        do {
                            if (!iterator.hasNext()) {
                                return;
                            }

                            Map<String, List<Object>> filterItem = iterator.next();
                            fieldNameList = filterItem.get("FieldName");
                            valueList = filterItem.get("Value");
                        } while(!EmptyUtil.isNoEmpty(fieldNameList));
                    } while(!EmptyUtil.isNoEmpty(valueList));

                    String fieldName = String.valueOf(fieldNameList.get(0));
                    if (StringUtils.equalsIgnoreCase("financialtype.id", currentFieldName) && (fieldName.equals("bank.bank_cate.id") || fieldName.equals("accountbank.id"))) {
                        valueList.clear();
                    } else if (StringUtils.equalsIgnoreCase("bank.bank_cate.id", currentFieldName) && fieldName.equals("accountbank.id")) {
                        valueList.clear();
                    }
                }
            }
        }
    }

    /**
     * Reads the search values into fields and the page cache; the company id key is removed first,
     * so it stays absent when no company is chosen.
     */
    private void cacheCommonFilter(IPageCache pageCache, SearchClickEvent searchClickEvent) {
        if (pageCache != null && searchClickEvent.getFilterValues() != null) {
            this.selectedOrgIdList.clear();
            this.selectedAcctIdList.clear();
            pageCache.remove("company.id");
            Map<String, List<Object>> orgFilter = null;
            Map<String, List<Object>> acctFilter = null;
            boolean bankChange = false;
            List<Map<String, List<Object>>> customfilter = searchClickEvent.getFilterValues().get("customfilter");
            if (customfilter != null) {
                Iterator filterItemIterator = customfilter.iterator();

                while(filterItemIterator.hasNext()) {
                    Map<String, List<Object>> filteritem = (Map)filterItemIterator.next();
                    String fieldName = filteritem.get("FieldName").get(0).toString();
                    List<Object> valueList = filteritem.get("Value");
                    // Fields are classified by prefix; accountbank and accountcash count as
                    // account fields, and bankpaystate is excluded from the bank case because it
                    // also starts with bank.
                    if (fieldName.startsWith("company")) {
                        orgFilter = filteritem;
                        if (!valueList.isEmpty() && !"".equals(valueList.get(0))) {
                            String fieldValue = valueList.get(0).toString();
                            pageCache.put(fieldName, fieldValue);
                            // The whole company value list is adopted, while only its first value
                            // is cached under the field name, for example company.id, which the
                            // lookup code reads back.
                            this.selectedOrgIdList = valueList;
                        }
                    } else if (!fieldName.startsWith("accountbank") && !fieldName.startsWith("accountcash")) {
                        if (fieldName.startsWith("bank") && !"bankpaystate".equals(fieldName)) {
                            bankChange = true;
                            if (!valueList.isEmpty() && !"".equals(valueList.get(0))) {
                                this.selectedBankIdList = valueList;
                            }
                        } else if (fieldName.startsWith("financialtype") && !valueList.isEmpty() && !"".equals(valueList.get(0))) {
                            this.selectFinancialTypeIdList.clear();
                            this.selectFinancialTypeIdList.add(Long.valueOf((String)valueList.get(0)));
                            pageCache.put("selectFinancialTypeId", (String)valueList.get(0));
                        }
                    } else {
                        acctFilter = filteritem;
                        if (!valueList.isEmpty() && !"".equals(valueList.get(0))) {
                            this.selectedAcctIdList = valueList;
                        }
                    }
                }

                // A changed company invalidates the chosen account: with no company field, a reset
                // happens if a list was cached before; otherwise it happens when the cached list
                // differs, for example cached ["100"] and new ["200"].
                if (orgFilter == null) {
                    if (this.getCachedOrgList() != null) {
                        this.orgCommonFilterChange(acctFilter);
                    }

                    this.cacheSelectedOrgIdList(null);
                } else {
                    List<Object> cacheOrgList = this.getCachedOrgList();
                    if (cacheOrgList == null || !cacheOrgList.equals(orgFilter.get("Value"))) {
                        this.orgCommonFilterChange(acctFilter);
                    }

                    this.cacheSelectedOrgIdList(orgFilter.get("Value"));
                }

                // The bank selection is cached only when a bank field was present in this search.
                if (bankChange) {
                    pageCache.put("selectedBankIdList", SerializationUtils.toJsonString(this.selectedBankIdList));
                }

            }
        }
    }

    /**
     * Framework init of the filter bar, also called again by search clicks; it saves the args,
     * picks the first company once per page, and trims financial types for the four entities that
     * have that column.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.initArgs = args;
        this.cacheFirstSelectedOrg(args);
        FilterContainer filterContainer = (FilterContainer)args.getFilterContainerInitEvent().getSource();
        String entityTypeName = filterContainer.getEntityType().getName();
        if ("bei_bankbalance".equals(entityTypeName) || "bei_transdetail".equals(entityTypeName) || "bei_elecreceipt".equals(entityTypeName) || "bei_transdetail_error".equals(entityTypeName)) {
            this.initFinorgType(args);
        }

        if (!this.isClickSearch) {
            this.buildFilterContainer(args);
        }

    }

    /**
     * Rebuilds the financial type column from up to four fixed items, kept in that order, then
     * drops each of the last three when the companies' non-virtual accounts include none of the
     * type number the code pairs with it.
     */
    private void initFinorgType(FilterContainerInitArgs args) {
        List<Long> queryOrgIdList = this.selectedOrgIdList.stream().map((e) -> {
            return Long.valueOf(String.valueOf(e));
        }).collect(Collectors.toList());
        Iterator columnIterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();

        // The nested loops run as a single pass over the columns, ending at the return once the
        // iterator is exhausted.
        while(true) {
            while(true) {
                while(true) {
                    while(columnIterator.hasNext()) {
                        CommonFilterColumn commonFilterColumn = (CommonFilterColumn)columnIterator.next();
                        String fieldName = commonFilterColumn.getFieldName();
                        if (fieldName.startsWith("financialtype.name")) {
                            List<ComboItem> items = commonFilterColumn.getComboItems();
                            Optional<ComboItem> bankItem = items.stream().filter((e) -> {
                                return e.getValue().equals("615763944224700416");
                            }).findFirst();
                            Optional<ComboItem> settlementItem = items.stream().filter((e) -> {
                                return e.getValue().equals("615764075489639424");
                            }).findFirst();
                            Optional<ComboItem> threeItem = items.stream().filter((e) -> {
                                return e.getValue().equals("622211932153277440");
                            }).findFirst();
                            Optional<ComboItem> fiItem = items.stream().filter((e) -> {
                                return e.getValue().equals("630840871381746688");
                            }).findFirst();
                            List<ComboItem> filterItems = new ArrayList(10);
                            if (bankItem.isPresent()) {
                                filterItems.add(bankItem.get());
                            }

                            if (settlementItem.isPresent()) {
                                filterItems.add(settlementItem.get());
                            }

                            if (threeItem.isPresent()) {
                                filterItems.add(threeItem.get());
                            }

                            if (fiItem.isPresent()) {
                                filterItems.add(fiItem.get());
                            }

                            // With no selected company the account query covers all companies, so
                            // the type options follow every visible account.
                            List<QFilter> accountBankFilter = new ArrayList(10);
                            if (queryOrgIdList.size() > 0) {
                                accountBankFilter.add(new QFilter("company.id", "in", queryOrgIdList));
                            }

                            accountBankFilter.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                            DynamicObjectCollection companyAccts = QueryServiceHelper.query("bd_accountbanks", "id,bank.finorgtype.number", accountBankFilter.toArray(new QFilter[0]));
                            List<DynamicObject> threeAcct = companyAccts.stream().filter((e) -> {
                                return FinOrgTypeEnum.TRDPARTPAY.getNumber().equals(e.getString("bank.finorgtype.number"));
                            }).collect(Collectors.toList());
                            // Example: accounts of only the bank type and the finance company type
                            // leave the first and fourth items, so the column offers two choices
                            // and defaults to the first.
                            if (threeAcct.size() == 0) {
                                filterItems = filterItems.stream().filter((e) -> {
                                    return !e.getValue().equals("622211932153277440");
                                }).collect(Collectors.toList());
                            }

                            List<DynamicObject> finAcct = companyAccts.stream().filter((e) -> {
                                return FinOrgTypeEnum.FINCOMP.getNumber().equals(e.getString("bank.finorgtype.number"));
                            }).collect(Collectors.toList());
                            if (finAcct.size() == 0) {
                                filterItems = filterItems.stream().filter((e) -> {
                                    return !e.getValue().equals("630840871381746688");
                                }).collect(Collectors.toList());
                            }

                            List<DynamicObject> clearAcct = companyAccts.stream().filter((e) -> {
                                return FinOrgTypeEnum.CLEARINGHOUSE.getNumber().equals(e.getString("bank.finorgtype.number"));
                            }).collect(Collectors.toList());
                            if (clearAcct.size() == 0) {
                                filterItems = filterItems.stream().filter((e) -> {
                                    return !e.getValue().equals("615764075489639424");
                                }).collect(Collectors.toList());
                            }

                            // When no type is cached yet, the first remaining item becomes the
                            // selection both in the field and the page cache, which the lookup and
                            // bank combo code then read.
                            if (this.getPageCache().get("selectFinancialTypeId") == null) {
                                this.selectFinancialTypeIdList.add(Long.valueOf(filterItems.get(0).getValue()));
                                this.getPageCache().put("selectFinancialTypeId", filterItems.get(0).getValue());
                            }

                            // The existing combo list is emptied before the trimmed list is set on
                            // the column.
                            List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                            comboItems.clear();
                            commonFilterColumn.setComboItems(filterItems);
                            commonFilterColumn.setDefaultValue(filterItems.get(0).getValue());
                            this.existFinancialTypeList = filterItems;
                        }
                    }

                    return;
                }
            }
        }
    }

    /**
     * Fills the company, financial type, bank and account combos from the current selection; an
     * empty company selection is first widened to every company in the column.
     */
    protected void buildFilterContainer(FilterContainerInitArgs args) {
        if (this.selectedOrgIdList.size() < 1) {
            this.selectedOrgIdList.addAll(this.getAllOrgIdList(args));
        }

        this.initAccountBanks(this.selectedOrgIdList);
        List<ComboItem> acctItems = this.initAcctItemsList();
        Iterator columnIterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();

        while(columnIterator.hasNext()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)columnIterator.next();
            String fieldName = commonFilterColumn.getFieldName();
            // Only the first selected company becomes the column default.
            if (fieldName.startsWith("company.") && this.selectedOrgIdList.size() != 0 && this.selectedOrgIdList.get(0) != null) {
                commonFilterColumn.setDefaultValue(this.selectedOrgIdList.get(0).toString());
            }

            if (fieldName.equals("financialtype.name")) {
                commonFilterColumn.setComboItems(this.existFinancialTypeList);
                if (this.selectFinancialTypeIdList.size() > 0) {
                    commonFilterColumn.setDefaultValue(String.valueOf(this.selectFinancialTypeIdList.get(0)));
                }
            }

            List listcomitem;
            // The bank column content depends on the entity, and an empty bank list falls back to
            // an empty default value.
            if (StringUtils.equals("bank.bank_cate.name", fieldName)) {
                List<ComboItem> bankItems = this.initBankItemsList();
                listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                commonFilterColumn.setComboItems(bankItems);
                commonFilterColumn.setDefValue(bankItems.size() > 0 ? bankItems.get(0).getValue() : "");
            }

            // initAcctItemsList always returns at least one item, the placeholder when no accounts
            // match, so taking the first item as default is safe here.
            if (fieldName.startsWith("accountbank.bankaccountnumber")) {
                listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                commonFilterColumn.setComboItems(acctItems);
                commonFilterColumn.setDefValue(acctItems.get(0).getValue());
            }

            if (fieldName.startsWith("accountcash.")) {
                listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                commonFilterColumn.setComboItems(acctItems);
                commonFilterColumn.setDefValue(acctItems.get(0).getValue());
            }
        }

    }

    /**
     * Runs once per page, marked by the isPageOpen cache key, choosing the company the list starts
     * with.
     */
    protected void cacheFirstSelectedOrg(FilterContainerInitArgs args) {
        if (this.getPageCache().get("isPageOpen") == null) {
            this.isClickSearch = false;
            this.getPageCache().put("isPageOpen", "true");
            String firstOrgId = null;
            // In default mode the login organization wins when it is a company option, then the
            // column's first default value, then its first item; for example options ["1","2"]
            // with login org 2 give "2".
            if (this.isDefaultOpen()) {
                Iterator columnIterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();

                while(columnIterator.hasNext()) {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn)columnIterator.next();
                    String fieldName = commonFilterColumn.getFieldName();
                    if (fieldName.startsWith("company.")) {
                        List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                        if (orgItems != null && orgItems.size() > 0) {
                            String loginOrg = String.valueOf(RequestContext.get().getOrgId());
                            Optional<String> optFirst = orgItems.stream().map(ComboItem::getValue).filter((value) -> {
                                return value.equals(loginOrg);
                            }).findFirst();
                            firstOrgId = optFirst.orElse(null);
                            if (firstOrgId == null) {
                                List<Object> defaultVals = commonFilterColumn.getDefaultValues();
                                if (defaultVals != null && defaultVals.size() > 0) {
                                    firstOrgId = (String)defaultVals.get(0);
                                } else {
                                    firstOrgId = orgItems.get(0).getValue();
                                }
                            }
                        }
                    }
                }
            } else if (this.getView().getFormShowParameter().getCustomParam("company.id") != null) {
                firstOrgId = this.getView().getFormShowParameter().getCustomParam("company.id").toString();
            }

            if (!StringUtils.isEmpty(firstOrgId)) {
                this.selectedOrgIdList.add(firstOrgId);
            }

            // The chosen company is cached even when it is null, so later searches can detect a
            // company change.
            this.cacheSelectedOrgIdList(this.selectedOrgIdList);
            this.getPageCache().put("company.id", firstOrgId);
        }
    }

    /**
     * Collects candidate company ids from the company column: when its cached value starts with an
     * empty string, meaning no restriction, the authorized bank companies of the current user are
     * fetched, otherwise every non-empty option value is used.
     */
    private List<Long> getAllOrgIdList(FilterContainerInitArgs args) {
        List<Long> orgIdList = new ArrayList();
        Iterator columnIterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();

        while(true) {
            while(columnIterator.hasNext()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)columnIterator.next();
                String fieldName = commonFilterColumn.getFieldName();
                if (fieldName.startsWith("company.")) {
                    boolean isUnlimited = false;
                    List<Object> companyValues = this.getPageFilterColumnCache(fieldName);
                    if (EmptyUtil.isNoEmpty(companyValues) && "".equals(companyValues.get(0))) {
                        isUnlimited = true;
                    }

                    if (isUnlimited) {
                        String appId = this.getView().getFormShowParameter().getAppId();
                        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getDataEntityName(), "47150e89000000ac");
                        orgIdList.addAll(comIdList);
                    } else {
                        List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                        Iterator itemIterator = orgItems.iterator();

                        while(itemIterator.hasNext()) {
                            ComboItem item = (ComboItem)itemIterator.next();
                            if (!"".equals(item.getValue())) {
                                orgIdList.add(Long.valueOf(item.getValue()));
                            }
                        }
                    }
                }
            }

            return orgIdList;
        }
    }

    /**
     * Turns the loaded account banks into account number options keyed by account id, or a single
     * localized placeholder with an empty value when none were loaded.
     */
    protected List<ComboItem> initAcctItemsList() {
        List<ComboItem> acctItems = new ArrayList(10);
        if (this.accountBanks != null && this.accountBanks.size() > 0) {
            Iterator acctIterator = this.accountBanks.iterator();

            while(acctIterator.hasNext()) {
                DynamicObject bankAcct = (DynamicObject)acctIterator.next();
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(bankAcct.getString("bankaccountnumber")));
                item.setValue(bankAcct.getString("id"));
                acctItems.add(item);
            }
        } else {
            acctItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TmcTradeFilterPlugin_0", "tmc-fbp-formplugin", new Object[0])), ""));
        }

        return acctItems;
    }

    /**
     * Picks the bank option builder by entity: the four listed entities use the financial type
     * aware builder, others and a call before any init use the account based one.
     */
    protected List<ComboItem> initBankItemsList() {
        if (this.initArgs == null) {
            return this.changeBankItemsListOriginal();
        } else {
            FilterContainer filterContainer = (FilterContainer)this.initArgs.getFilterContainerInitEvent().getSource();
            String entityTypeName = filterContainer.getEntityType().getName();
            return !"bei_bankbalance".equals(entityTypeName) && !"bei_transdetail".equals(entityTypeName) && !"bei_elecreceipt".equals(entityTypeName) && !"bei_transdetail_error".equals(entityTypeName) ? this.changeBankItemsListOriginal() : this.changeBankItemsListNew();
        }
    }

    /**
     * Builds bank options from the loaded accounts, using the bank category when the account's
     * bank has one and the bank itself otherwise; an empty account list yields the placeholder
     * item.
     */
    protected List<ComboItem> changeBankItemsListOriginal() {
        List<ComboItem> bankItems = new ArrayList(10);
        if (this.accountBanks != null && this.accountBanks.size() > 0) {
            Iterator acctIterator = this.accountBanks.iterator();

            while(true) {
                while(true) {
                    while(acctIterator.hasNext()) {
                        DynamicObject bankAcct = (DynamicObject)acctIterator.next();
                        ComboItem item;
                        String bankName;
                        if (!EmptyUtil.isEmpty(bankAcct.get("bank.bank_cate.name"))) {
                            item = new ComboItem();
                            bankName = bankAcct.getString("bank.bank_cate.name");
                            if (EmptyUtil.isNoEmpty(bankName)) {
                                item.setCaption(new LocaleString(bankName));
                                item.setValue(bankAcct.getString("bank.bank_cate.id"));
                                // Duplicates are skipped through the list's contains check, so
                                // repeated categories appear once only if ComboItem equality
                                // matches them.
                                if (!bankItems.contains(item)) {
                                    bankItems.add(item);
                                }
                            }
                        } else {
                            item = new ComboItem();
                            bankName = bankAcct.getString("bank.name");
                            if (EmptyUtil.isNoEmpty(bankName)) {
                                item.setCaption(new LocaleString(bankName));
                                item.setValue(bankAcct.getString("bank.id"));
                                if (!bankItems.contains(item)) {
                                    bankItems.add(item);
                                }
                            }
                        }
                    }

                    return bankItems;
                }
            }
        } else {
            bankItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TmcTradeFilterPlugin_0", "tmc-fbp-formplugin", new Object[0])), ""));
            return bankItems;
        }
    }

    /**
     * Builds bank options from the selected financial type; with no selected type, or one not
     * found as enabled, the list comes back empty.
     */
    protected List<ComboItem> changeBankItemsListNew() {
        List<ComboItem> bankItems = new ArrayList(10);
        List<QFilter> qfiltersAccount = new ArrayList(10);
        List<QFilter> qfilters = new ArrayList(10);
        DynamicObjectCollection finorgTypes = null;
        if (this.selectFinancialTypeIdList != null && this.selectFinancialTypeIdList.size() > 0) {
            qfiltersAccount.add(new QFilter("finorgtype", "in", this.selectFinancialTypeIdList));
            QFilter typeQfilter = new QFilter("id", "in", this.selectFinancialTypeIdList);
            typeQfilter.and(new QFilter("enable", "=", "1"));
            finorgTypes = QueryServiceHelper.query("bd_finorgtype", "id,number", typeQfilter.toArray());
        }

        String finorgTypeNumber;
        if (finorgTypes != null && finorgTypes.size() > 0) {
            // Only the first returned type number is used even if several ids are selected.
            finorgTypeNumber = finorgTypes.get(0).getString("number");
            List<Long> queryOrgIdList = this.selectedOrgIdList.stream().map((e) -> {
                return Long.valueOf(String.valueOf(e));
            }).collect(Collectors.toList());
            // Bank type: distinct bank categories of the companies' non-virtual bank accounts,
            // skipping rows whose category id or name is empty.
            if (finorgTypeNumber.equals(FinOrgTypeEnum.BANK.getNumber())) {
                if (queryOrgIdList.size() > 0) {
                    qfilters.add(new QFilter("company.id", "in", queryOrgIdList));
                }

                qfilters.add(new QFilter("bank.finorgtype.number", "=", FinOrgTypeEnum.BANK.getNumber()));
                qfilters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                DataSet ds = QueryServiceHelper.queryDataSet("queryBankAcct", "bd_accountbanks", "bank.bank_cate.id,bank.bank_cate.name", qfilters.toArray(new QFilter[0]), null);
                Throwable e = null;

                try {
                    while(ds.hasNext()) {
                        Row row = ds.next();
                        if (EmptyUtil.isNoEmpty(row.getString("bank.bank_cate.id")) && EmptyUtil.isNoEmpty(row.getString("bank.bank_cate.name"))) {
                            ComboItem item = new ComboItem();
                            item.setCaption(new LocaleString(row.getString("bank.bank_cate.name")));
                            item.setValue(row.getString("bank.bank_cate.id"));
                            if (!bankItems.contains(item)) {
                                bankItems.add(item);
                            }
                        }
                    }
                } catch (Throwable readError) {
                    e = readError;
                    throw readError;
                } finally {
                    if (ds != null) {
                        if (e != null) {
                            try {
                                ds.close();
                            } catch (Throwable closeError) {
                                e.addSuppressed(closeError);
                            }
                        } else {
                            ds.close();
                        }
                    }

                }
            } else if (finorgTypeNumber.equals(FinOrgTypeEnum.TRDPARTPAY.getNumber()) || finorgTypeNumber.equals(FinOrgTypeEnum.FINCOMP.getNumber()) || finorgTypeNumber.equals(FinOrgTypeEnum.CLEARINGHOUSE.getNumber())) {
                Map<Object, DynamicObject> finorgInfos = BusinessDataServiceHelper.loadFromCache("bd_finorginfo", "id", qfiltersAccount.toArray(new QFilter[0]));
                List<Long> finorgInfoIds = finorgInfos.values().stream().map((e) -> {
                    return e.getLong("id");
                }).collect(Collectors.toList());
                List<QFilter> accBankQfilter = new ArrayList();
                if (queryOrgIdList.size() > 0) {
                    accBankQfilter.add(new QFilter("company.id", "in", queryOrgIdList));
                }

                accBankQfilter.add(new QFilter("bank", "in", finorgInfoIds));
                accBankQfilter.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                DynamicObjectCollection accBanks = QueryServiceHelper.query("bd_accountbanks", "id,bank.id,bank.name", accBankQfilter.toArray(new QFilter[0]));
                List<DynamicObject> filterAccBanks = accBanks.stream().filter((e) -> {
                    return EmptyUtil.isNoEmpty(e.getString("bank.id")) && EmptyUtil.isNoEmpty(e.getString("bank.name"));
                }).collect(Collectors.toList());
                if (filterAccBanks.size() > 0) {
                    Iterator bankIterator = filterAccBanks.iterator();

                    while(bankIterator.hasNext()) {
                        DynamicObject accBank = (DynamicObject)bankIterator.next();
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(accBank.getString("bank.name")));
                        item.setValue(String.valueOf(accBank.getLong("bank.id")));
                        if (!bankItems.contains(item)) {
                            bankItems.add(item);
                        }
                    }
                }
            }
        }

        return bankItems;
    }

    /**
     * Resets the account filter value to a single empty value, which means no account restriction,
     * and forgets the selected accounts.
     */
    protected void orgCommonFilterChange(Map<String, List<Object>> acctFilter) {
        if (acctFilter != null) {
            List<Object> acctList = new ArrayList();
            acctList.add("");
            acctFilter.put("Value", acctList);
            this.selectedAcctIdList.clear();
        }

    }

    /**
     * Loads the accounts behind the combos, combining company, bank or category, non-virtual and
     * financial type conditions; with no conditions besides the virtual one every non-virtual
     * account is loaded.
     */
    protected void initAccountBanks(List<Object> selectedOrgIdList) {
        String selectProperties = "id,bankaccountnumber,bank.id,bank.name,bank.bank_cate.id,bank.bank_cate.name";
        List<QFilter> qfilters = new ArrayList();
        if (selectedOrgIdList != null && selectedOrgIdList.size() > 0) {
            List<Long> orgIds = selectedOrgIdList.stream().filter(Objects::nonNull).map((v) -> {
                return v.toString();
            }).map(Long::valueOf).collect(Collectors.toList());
            qfilters.add(new QFilter("company.id", "in", orgIds));
        }

        DynamicObject acountBankTempDO;
        if (this.selectedBankIdList != null && this.selectedBankIdList.size() > 0) {
            List<Object> bankIdList = new ArrayList();
            Iterator bankIdIterator = this.selectedBankIdList.iterator();

            while(bankIdIterator.hasNext()) {
                Object id = bankIdIterator.next();
                // String ids are parsed to Long and other values are passed as is, so blank
                // strings stay as text in the condition.
                bankIdList.add(id instanceof String && !StringUtils.isBlank(id) ? Long.valueOf((String)id) : id);
            }

            // As in the lookup code, one probe decides whether the selected values are matched as
            // bank ids or as bank category ids.
            acountBankTempDO = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", selectProperties, new QFilter[]{new QFilter("bank.id", "in", bankIdList), VisibleVirtualAcctHelper.notVirtualAcctQf()});
            if (EmptyUtil.isNoEmpty(acountBankTempDO)) {
                qfilters.add(new QFilter("bank.id", "in", bankIdList));
            } else {
                qfilters.add(new QFilter("bank.bank_cate.id", "in", bankIdList));
            }
        }

        qfilters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        // The type number of the first returned type restricts accounts to that kind of
        // institution.
        if (this.selectFinancialTypeIdList != null && this.selectFinancialTypeIdList.size() > 0) {
            List<Long> queryFinancialTypeIdList = this.selectFinancialTypeIdList.stream().map((e) -> {
                return Long.valueOf(String.valueOf(e));
            }).collect(Collectors.toList());
            QFilter typeQfilter = new QFilter("id", "in", queryFinancialTypeIdList);
            DynamicObjectCollection finorgTypes = QueryServiceHelper.query("bd_finorgtype", "id,number", new QFilter[]{typeQfilter});
            if (finorgTypes != null && finorgTypes.size() > 0) {
                String finorgTypeNumber = finorgTypes.get(0).getString("number");
                qfilters.add(new QFilter("bank.finorgtype.number", "=", finorgTypeNumber));
            }
        }

        this.accountBanks = QueryServiceHelper.query("bd_accountbanks", selectProperties, qfilters.toArray(new QFilter[0]), null);
    }

    /**
     * Stores the company list as JSON, or clears it with null so getCachedOrgList reports no
     * cached list.
     */
    private void cacheSelectedOrgIdList(List<Object> selectedOrgIdList) {
        if (selectedOrgIdList != null) {
            this.getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(selectedOrgIdList));
        } else {
            this.getPageCache().put("selectedOrgIdList", null);
        }

    }

    /**
     * Returns null when no list is cached, which cacheCommonFilter reads as no earlier company.
     */
    protected List<Object> getCachedOrgList() {
        return this.getPageCache().get("selectedOrgIdList") != null ? SerializationUtils.fromJsonString(this.getPageCache().get("selectedOrgIdList"), List.class) : null;
    }

    /**
     * Default mode means the form was shown without a setDefaultFilters parameter.
     */
    protected boolean isDefaultOpen() {
        FormShowParameter parameters = this.getView().getFormShowParameter();
        return parameters.getCustomParam("setDefaultFilters") == null;
    }

    /**
     * Decides whether a bank category condition should stay as a category: a cached type settles
     * it, otherwise it stays when the condition matches any account bank.
     */
    private boolean checkFinancialTypeIsBank(QFilter qFilter) {
        String selectFinancialTypeId = this.getPageCache().get("selectFinancialTypeId");
        if (EmptyUtil.isNoEmpty(selectFinancialTypeId)) {
            // id of the bank financial organization type
            return "615763944224700416".equals(selectFinancialTypeId);
        } else {
            QFilter filter = new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue());
            return QueryServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
        }
    }

    /**
     * Moves bank, bank category and financial type conditions onto the accountbank reference;
     * other properties are left untouched.
     */
    private void updateProperty(QFilter qFilter) {
        switch(qFilter.getProperty()) {
            case "bank.bank_cate.id":
                qFilter.__setProperty("accountbank.bank.bank_cate.id");
                break;
            case "bank.id":
                qFilter.__setProperty("accountbank.bank.id");
                break;
            case "financialtype.id":
                qFilter.__setProperty("accountbank.bank.finorgtype.id");
                break;
            default:
                break;
        }

    }
}
