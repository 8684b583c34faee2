/*
 * Dispatches a tool page's form events to a handler picked by the selected tab. Before the execute
 * or download operation, the handler's check runs. After execute, download or propreplace, the
 * handler's execute runs. Property changes are passed to the handler as well. Each event reads the
 * current tab again and gets a new handler from TmcToolTabFactory, so no handler state lasts
 * between events. The importoperation operation opens a modal import page instead.
 */
package kd.tmc.fbp.formplugin.tool;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 实用工具表单插件
 **/
public class TmcPracticalToolPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener {

    private static final Log logger = LogFactory.getLog(TmcPracticalToolPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is cast to AbstractOperate to read its operation key; only execute and
        // download get a pre-check here.
        final String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "execute":
            case "download":
                beforeExecute(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "execute":
            case "download":
            case "propreplace":
                // Only propreplace reaches execute without first passing beforeExecute's check.
                execute(args);
                break;
            case "importoperation":
                // 手动导入
                showImportPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        Tab tabap = this.getView().getControl("tab");
        String currentTab = tabap.getCurrentTab();
        // A tab key the factory doesn't know yields null here.
        ITmcToolExecute tmcToolImpl = new TmcToolTabFactory().getTmcToolImpl(currentTab);
        try {
            // Exceptions raised by the handler call are only logged, so a failing handler does not
            // stop the edit.
            tmcToolImpl.propertyChanged(this.getView(), propertyChangedArgs);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 执行前事件
     * @param args 参数
     */
    private void beforeExecute(BeforeDoOperationEventArgs args) {
        Tab tabap = this.getView().getControl("tab");
        String currentTab = tabap.getCurrentTab();
        ITmcToolExecute tmcToolImpl = new TmcToolTabFactory().getTmcToolImpl(currentTab);
        // An exception from the tab's check stops the operation and is shown, as in execute.
        try {
            // On a tab with no handler there is nothing to check.
            if (tmcToolImpl != null) {
                tmcToolImpl.volidate(this.getView(), args);
            }
        } catch (Exception e) {
            logger.error(e);
            // Rethrowing as KDBizException cancels the operation; the message joins the Tab
            // control's string form with the cause's message.
            throw new KDBizException(tabap + ":An error is occurred  " + e.getMessage());
        }
    }

    /**
     * 操作执行完成后
     * @param args 参数
     */
    private void execute(AfterDoOperationEventArgs args) {
        Tab tabap = this.getView().getControl("tab");
        String currentTab = tabap.getCurrentTab();
        ITmcToolExecute tmcToolImpl = new TmcToolTabFactory().getTmcToolImpl(currentTab);
        try {
            if (tmcToolImpl != null) {
                tmcToolImpl.execute(this.getView(), args);
            }
        } catch (Exception e) {
            logger.error(e);
            // This failure happens after the operation has already run, so it reports the error
            // rather than preventing the operation.
            throw new KDBizException(tabap + ":An error is occurred  " + e.getMessage());
        }
    }

    /**
     * @Description 展示手工导入界面
     */
    private void showImportPage() {
        FormShowParameter showParameter = new FormShowParameter();
        // The import start form gets the target form id and, by class name, the
        // WriteOperationLogImpl handler through custom parameters.
        showParameter.getCustomParams().put("BillFormId", "kdtest_pelog");
        showParameter.getCustomParams().put("ImportPlugin", WriteOperationLogImpl.class.getName());
        showParameter.setFormId("bos_importstart");
        // Modal display keeps the tool page blocked until the import page is closed.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}
