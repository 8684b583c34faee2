/*
 * Lists a fixed set of data-upgrade services in the "entrys" grid and runs the rows the user
 * selects when the "exec" operation finishes. After data binding, getServices supplies label and
 * class-name pairs, and initSrcBillData writes each pair into a new row. On "exec",
 * afterDoOperation reads each selected row's class name and creates an instance by reflection as
 * an ITmcSyncData. It then calls syncData and writes the dates, counts and result text back into
 * the same row. The grid rows are the only state shared between binding and execution.
 */
package kd.tmc.fbp.formplugin.init;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcDataUpdatePlugin extends AbstractFormPlugin {

    /**
     * Used only to record reflection failures in afterDoOperation, so those stack traces reach the
     * log while the row shows just the exception text.
     */
    private static final Log logger = LogFactory.getLog(TmcDataUpdatePlugin.class);

    /**
     * Runs after the platform has bound the model, so the entry rows created below are added to a
     * model that is ready to take them.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Called on every bind, so the grid is filled each time the page binds data, not just
        // once.
        this.initSrcBillData();
    }

    /**
     * Appends one grid row per entry in getServices. Rows are only added, never cleared first, so
     * every bind adds the full list again to whatever rows the entry already holds.
     */
    private void initSrcBillData(){
        for (String[] service : this.getServices()){
            // createNewEntryRow returns the index of the row it appended; that index aims the two
            // setValue calls below at the new row rather than at whichever row is current.
            int index = this.getModel().createNewEntryRow("entrys");
            // Element 0 of each pair is the display label and element 1 is the fully qualified
            // class name; the order of getServices becomes the row order, so its first pair lands
            // in the first appended row.
            this.getModel().setValue("content",service[0],index);
            this.getModel().setValue("class",service[1],index);
        }
        // Refreshes only the "entrys" control so the rows added to the model show up in the grid.
        this.getView().updateView("entrys");
    }

    /**
     * Each element is a two-item array of a localized label and a fully qualified class name that
     * must implement ITmcSyncData and have a public no-argument constructor for afterDoOperation
     * to run it. A class that can't be loaded or cast is only reported when that row is executed,
     * not here.
     */
    private List<String[]> getServices(){
        // The capacity of 20 is only a starting size; ArrayList grows as the later add calls push
        // it past 20 entries.
        List<String[]> services = new ArrayList<>(20);
        // loadKDString takes the default text, a resource key and the project name; the key, not
        // the default text, is what selects a translated label.
        services.add(new String[]{ResManager.loadKDString("利率数据升级","TmcDataUpdatePlugin_0","tmc-fbp-formplugin",new Object[0]),"kd.tmc.fbp.business.opservice.init.ReferRateUpdateService"});
        services.add(new String[]{ResManager.loadKDString("合同数据升级","TmcDataUpdatePlugin_1","tmc-fbp-formplugin",new Object[0]),"kd.tmc.fbp.business.opservice.init.CfmContractUpgradeDataService"});
        services.add(new String[]{ResManager.loadKDString("提款数据升级","TmcDataUpdatePlugin_2","tmc-fbp-formplugin",new Object[0]) ,"kd.tmc.fbp.business.opservice.init.CfmLoanSyncDataService"});
        services.add(new String[]{ResManager.loadKDString("botp数据升级","TmcDataUpdatePlugin_3","tmc-fbp-formplugin",new Object[0]) ,"kd.tmc.fbp.business.opservice.init.BotpUpdateService"});
        services.add(new String[]{ResManager.loadKDString("授信类别数据升级","TmcDataUpdatePlugin_5","tmc-fbp-formplugin",new Object[0]) ,"kd.tmc.fbp.business.opservice.init.CreditTypeUpdateService"});
        services.add(new String[]{ResManager.loadKDString("融资初始化数据升级","TmcDataUpdatePlugin_6","tmc-fbp-formplugin",new Object[0]) ,"kd.tmc.fbp.business.opservice.init.CfmInitBillUpgradeDataService"});
        services.add(new String[]{ResManager.loadKDString("参考利率改造数据升级","TmcDataUpdatePlugin_7","tmc-fbp-formplugin",new Object[0]) ,"kd.tmc.fbp.business.opservice.init.ReferRateReformUpdateService"});
        services.add(new String[]{ResManager.loadKDString("内部计息对象币种数据升级","TmcDataUpdatePlugin_8","tmc-fbp-formplugin",new Object[0]) ,"kd.tmc.fbp.business.opservice.init.IntObjectCurrencyUpdate"});
        services.add(new String[]{ResManager.loadKDString("更新内部账户余额表","TmcDataUpdatePlugin_9","tmc-fbp-formplugin",new Object[0]) ,"kd.tmc.fbp.business.opservice.init.InnerAcctBalanceUpdateService"});
        services.add(new String[]{ResManager.loadKDString("内部账户初始化余额升级","TmcDataUpdatePlugin_10","tmc-fbp-formplugin",new Object[0]),"kd.tmc.fbp.business.opservice.init.InnerAcctInitbalanceUpgradeService"});
        services.add(new String[]{ResManager.loadKDString("还款单数据升级","TmcDataUpdatePlugin_11","tmc-fbp-formplugin",new Object[0]),"kd.tmc.fbp.business.opservice.init.RepaymentBillUpdateService"});
        services.add(new String[]{ResManager.loadKDString("结算中心扣款","TmcDataUpdatePlugin_12","tmc-fbp-formplugin",new Object[0]),"kd.tmc.fbp.business.opservice.init.DeductionUpdateService"});
        services.add(new String[]{ResManager.loadKDString("付款单编号升级","TmcDataUpdatePlugin_13","tmc-fbp-formplugin",new Object[0]),"kd.tmc.fbp.business.opservice.init.PayBillNoUpdateService"});
        services.add(new String[]{ResManager.loadKDString("企业贷款预提数据升级","TmcDataUpdatePlugin_14","tmc-fbp-formplugin",new Object[0]),"kd.tmc.fbp.business.opservice.init.PreintUpdateService"});
        services.add(new String[]{ResManager.loadKDString("理财申购单付款单状态数据升级","TmcDataUpdatePlugin_15","tmc-fbp-formplugin",new Object[0]),"kd.tmc.fbp.business.opservice.init.FinSubscribeUpdateService"});
        services.add(new String[]{ResManager.loadKDString("存款单付款单状态数据升级","TmcDataUpdatePlugin_16","tmc-fbp-formplugin",new Object[0]),"kd.tmc.fbp.business.opservice.init.DepositUpdateService"});
        services.add(new String[]{ResManager.loadKDString("保证金存入处理付款单状态数据升级","TmcDataUpdatePlugin_17","tmc-fbp-formplugin",new Object[0]) ,"kd.tmc.fbp.business.opservice.init.SuretyUpdateService"});
        services.add(new String[]{ResManager.loadKDString("提款单处理收款单状态数据升级","TmcDataUpdatePlugin_18","tmc-fbp-formplugin",new Object[0]),"kd.tmc.fbp.business.opservice.init.LoanBill2RcvBillUpdateService"});
        services.add(new String[]{ResManager.loadKDString("收息记账处理单的收款状态历史数据升级","TmcDataUpdatePlugin_19",  "tmc-fbp-formplugin", new Object[0]), "kd.tmc.fbp.business.opservice.init.CimInvestInterest2RcvBillUpdateService"});
        services.add(new String[]{ResManager.loadKDString("企业放款单付款单状态历史数据升级","TmcDataUpdatePlugin_20",  "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.CimInvestLoan2PayBillUpdateService"});
        services.add(new String[]{ResManager.loadKDString("本金收回付款单状态历史数据升级","TmcDataUpdatePlugin_21",  "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.CimInvestRepay2PayBillUpdateService"});
        services.add(new String[]{ResManager.loadKDString("存款收益历史数据升级","TmcDataUpdatePlugin_22",  "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.HistoryDepositCreateRevenueService"});
        services.add(new String[]{ResManager.loadKDString("内部金融折本位币数据升级","TmcDataUpdatePlugin_23",  "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.IfmLocalAmtUpdateService"});
        services.add(new String[]{ResManager.loadKDString("保证金存入存款机构类型及文本字段数据升级","TmcDataUpdatePlugin_24",  "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.SuretyFinOrgInfoUpdate"});
        services.add(new String[]{ResManager.loadKDString("保证金存出存款机构类型及文本字段数据升级","TmcDataUpdatePlugin_25",  "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.SuretyReleaseFinOrgInfoUpdate"});
        services.add(new String[]{ResManager.loadKDString("保证金收益存款机构类型及文本字段数据升级","TmcDataUpdatePlugin_26",  "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.SuretySettleIntFinOrgInfoUpdate"});
        services.add(new String[]{ResManager.loadKDString("保证金追加存款机构类型及文本字段数据升级","TmcDataUpdatePlugin_27",  "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.SuretyAppendFinOrgInfoUpdate"});
        services.add(new String[]{ResManager.loadKDString("保证金批量预提/收益存款机构类型及文本字段数据升级","TmcDataUpdatePlugin_28",  "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.SuretyBatchIntFinOrgInfoUpdate"});
        // Adding a service means appending a new pair here with its own resource key; its position
        // in this list sets where its row appears in the grid.
        services.add(new String[]{ResManager.loadKDString("收证改证历史版本数据升级","TmcDataUpdatePlugin_29",  "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.ReceiptUpgradeService"});

        services.add(new String[]{ResManager.loadKDString("决策分析结算管理交易明细升级","TmcDataUpdatePlugin_30",  "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.TransDetailLogGenUpdateService"});
        services.add(new String[]{ResManager.loadKDString("决策分析结算管理大额历史数据升级","TmcDataUpdatePlugin_31",  "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.BigAmountHistoryGenUpdateService"});
        services.add(new String[]{ResManager.loadKDString("非银企账户历史余额升级","TmcDataUpdatePlugin_32",  "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.BankBalanceUpdateService"});
        services.add(new String[]{ResManager.loadKDString("付款交易处理单退款退票BOTP数据升级","TmcDataUpdatePlugin_33",  "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.TransBillRefunBoptUpdateService"});
        services.add(new String[]{ResManager.loadKDString("决策分析汇总数据列表年月期间字段存量更新",  "TmcDataUpdatePlugin_34", "tmc-fbp-formplugin", new Object[0]), "kd.tmc.fbp.business.opservice.init.SynthesisTermUpdateService"});
        services.add(new String[]{ResManager.loadKDString("关联保证金历史数据更新",  "TmcDataUpdatePlugin_35", "tmc-fbp-formplugin", new Object[0]), "kd.tmc.fbp.business.opservice.init.IsSuretyStateUpdateService"});
        services.add(new String[]{ResManager.loadKDString("担保人历史数据升级",  "TmcDataUpdatePlugin_36", "tmc-fbp-formplugin", new Object[0]), "kd.tmc.fbp.business.opservice.init.GuaranteeUpgradeService"});
        services.add(new String[]{ResManager.loadKDString("保证金存入活期账户冻结历史数据升级", "TmcDataUpdatePlugin_37", "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.SuretyIsFinAcctFrozenUpdateService"});
        services.add(new String[]{ResManager.loadKDString("保证金存出存出来源历史数据升级", "TmcDataUpdatePlugin_38", "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.SuretyReleaseSourceUpdateService"});
        services.add(new String[]{ResManager.loadKDString("担保额度历史数据升级", "TmcDataUpdatePlugin_39", "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.GuaranteeQuotaUpgradeService"});
        services.add(new String[]{ResManager.loadKDString("担保占用历史数据升级", "TmcDataUpdatePlugin_40", "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.GuaranteeUseUpgradeService"});
        services.add(new String[]{ResManager.loadKDString("电子余额对账单（按协议）数据升级", "TmcDataUpdatePlugin_41", "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.ElecBalanceRecUpdateService"});
        services.add(new String[]{ResManager.loadKDString("信用证闭卷、撤证日期数据升级类", "TmcDataUpdatePlugin_42", "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.LetterCreditDataUpgradeService"});
        services.add(new String[]{ResManager.loadKDString("银团贷款还款付息明细检查", "TmcDataUpdatePlugin_43", "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.SlbankRepayintUpdateService"});
        services.add(new String[]{ResManager.loadKDString("信用证关联保证金历史数据升级", "TmcDataUpdatePlugin_44", "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.LetterCreditSuretyUpgradeService"});
        services.add(new String[]{ResManager.loadKDString("信用证关联保证金历史数据升级1", "TmcDataUpdatePlugin_46", "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.SuretyBillUpgradeService"});
        services.add(new String[]{ResManager.loadKDString("结账检查项状态数据升级", "TmcDataUpdatePlugin_45", "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.CheckItemStatusUpService"});
        services.add(new String[]{ResManager.loadKDString("银团担保数据升级", "TmcDataUpdatePlugin_47", "tmc-fbp-formplugin", new Object[0]),"kd.tmc.fbp.business.opservice.init.GuaranteeUseBankUpgradeService"});
        // A new list is built on each call, so callers can't change the source of later binds
        // through the returned list.
        return services;
    }

    /**
     * Does nothing unless the operate key is "exec". Selected rows run one after another on the
     * calling thread, and each row gets its own result fields.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        if("exec".equals(args.getOperateKey())){
            // The selected rows come from the grid control, while the values are read and written
            // through the model, so a grid row index must match its model entry index.
            EntryGrid entryGrid = this.getControl("entrys");
            // With nothing selected the array is empty, the loop never runs and no row changes.
            int[] selectedRows = entryGrid.getSelectRows();
            // Rows run in the order getSelectRows returns them; for example, with rows 0 and 2
            // selected, row 0's service finishes and writes its results before row 2's class is
            // loaded.
            for(int index : selectedRows ){
                // The class name is read back from the row's "class" field, so the value stored at
                // bind time decides what runs, not the list in getServices.
                String className = (String) this.getModel().getValue("class",index);
                // Stays null when loading, creating or casting fails, which is what lets the check
                // below skip syncData for this row only.
                ITmcSyncData service = null;
                try {
                    // The cast is inside the try, so a class that loads but doesn't implement
                    // ITmcSyncData throws ClassCastException here. That is caught like a missing
                    // class or a failed constructor.
                    service =(ITmcSyncData)Class.forName(className).newInstance();
                }catch (Exception e){
                    // The failure is logged and shown in the row's result.
                    logger.error("exec error",e);
                    // Only result is written on failure; the date and count fields keep whatever
                    // they held before. The loop then moves on to the next selected row.
                    this.getModel().setValue("result",e.toString(),index);
                }
                if(service!=null){
                    // syncData is not inside the try, so an exception thrown here escapes
                    // afterDoOperation and the remaining selected rows are not run.
                    SyncDataResult result = service.syncData();
                    // When isNoEmpty reports the result as empty, none of the fields are written,
                    // so the row keeps its earlier values and gives no sign that the service ran.
                    if(EmptyUtil.isNoEmpty(result)){
                        // The five setValue calls copy the result field by field into the row it
                        // came from: begin date, end date, success count, fail count and result
                        // text.
                        this.getModel().setValue("begindate",result.getBeginDate(),index);
                        this.getModel().setValue("enddate",result.getEndDate(),index);
                        this.getModel().setValue("success",result.getSuccessCount(),index);
                        this.getModel().setValue("fail",result.getFailCount(),index);
                        // On success, result holds the text supplied by the service, replacing any
                        // error text written to this row by an earlier failed run.
                        this.getModel().setValue("result",result.getResult(),index);
                    }
                }
            }
        }
    }

}
