/*
 * Checks a push operation whose target bill is cas_paybill or cas_recbill and lets subclasses
 * block it before it runs. beforeDoOperation gets the lowercased target name from
 * getPush2PayOrRecType, then picks the list path or the single-bill path depending on whether the
 * view was opened with a ListShowParameter. The list path passes the selected primary keys and the
 * entity id to a hook; the bill path passes the current data entity. When a hook returns any error
 * text, the operation is cancelled and the text is shown as an error notification.
 */
package kd.tmc.fbp.formplugin.common.push2payrec;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 下游单据（付款单、收款单）抽象插件
 * 操作：下推；
 * 页面：单据页面、列表页面
 */
public abstract class AbstractPush2PayRecPlugIn extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String tagBillType = getPush2PayOrRecType(args);
        if(EmptyUtil.isNoEmpty(tagBillType)) {
            // Any target other than cas_recbill counts as a payment bill, so cas_paybill gives
            // true.
            boolean isPayBill = !"cas_recbill".equalsIgnoreCase(tagBillType);
            IFormView view = getView();
            // List pages are opened with a ListShowParameter; every other view is treated as a
            // single-bill page.
            if (view.getFormShowParameter() instanceof ListShowParameter) {
                listPush2PayRecOp(args, view, isPayBill);
            } else {
                formPush2PayRecOp(args, view, isPayBill);
            }
        }
    }

    private String getPush2PayOrRecType(BeforeDoOperationEventArgs args){
        FormOperate formOperate =(FormOperate)args.getSource();
        String type = formOperate.getType();
        String operateKey = formOperate.getOperateKey();
        Map<String, Object> parameter = formOperate.getParameter();
        // Only push operations that carry parameters are checked. Operate keys ending in
        // _nofrdcheck skip the check.
        if("push".equalsIgnoreCase(type) && EmptyUtil.isNoEmpty(parameter)
                && !operateKey.endsWith("_nofrdcheck")){
            String targetbill = (String) parameter.get("targetbill");
            if("cas_paybill".equalsIgnoreCase(targetbill)||"cas_recbill".equalsIgnoreCase(targetbill)){
                // The name is lowercased so callers get one spelling, for example "CAS_PayBill"
                // becomes "cas_paybill".
                return targetbill.toLowerCase();
            }
        }
        // A null result makes beforeDoOperation skip all validation.
        return null;
    }

    /**
     * 校验单据下推失败
     * @param args 下推操作参数
     * @param view 视图
     * @param isPayBill true付款单，false收款单
     */
    private void formPush2PayRecOp(BeforeDoOperationEventArgs args, IFormView view, boolean isPayBill) {
        String errorInfo;
        if(isPayBill){
            errorInfo = formPagePush2PayForwardValid(view.getModel().getDataEntity());
        }else {
            errorInfo = formPagePush2RecForwardValid(view.getModel().getDataEntity());
        }
        if(EmptyUtil.isNoEmpty(errorInfo)){
            args.setCancel(true);
            view.showErrorNotification(errorInfo);
        }
    }

    /**
     * 列表批量下推校验单据失败
     * @param args 下推操作参数
     * @param view 视图
     * @param isPayBill true付款单，false收款单
     */
    private void listPush2PayRecOp(BeforeDoOperationEventArgs args, IFormView view, boolean isPayBill) {
        // Primary keys are collected in the order the rows were selected.
        List<Object> selectEdPks = args.getListSelectedData().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        //操作的实体标识
        String entityName = ((FormOperate) args.getSource()).getEntityId();
        List<String> errorMessages ;
        if(isPayBill){
            errorMessages = listPagePush2PayForwardValid(selectEdPks, entityName);
        }else {
            errorMessages = listPagePush2RecForwardValid(selectEdPks, entityName);
        }
        if (EmptyUtil.isNoEmpty(errorMessages)) {
            // The messages are joined with newlines, so each error appears on its own line.
            view.showErrorNotification(String.join("\n", errorMessages));
            args.setCancel(true);
        }
    }

    /**
     * 列表批量下推付款单校验
     * @param selectEdPks 选中的数据主键
     * @param entityName 操作的单据/维度实体标识
     * @return 校验错误信息
     */
    public List<String> listPagePush2PayForwardValid(List<Object> selectEdPks, String entityName) {
        // This default returns null, meaning no errors. Subclasses override it to add checks for
        // payment bills pushed from a list.
        return null;
    }

    /**
     * 表单页面下推付款单校验
     * @param info 界面数据
     * @return 校验错误信息
     */
    public String formPagePush2PayForwardValid(DynamicObject info){
        // This default returns null. An override returns a single message that blocks the push
        // from the bill page.
        return null;
    }

    /**
     * 列表批量下推收款单校验
     * @param selectEdPks 选中的数据主键
     * @param entityName 操作的单据/维度实体标识
     * @return 校验错误信息
     */
    public List<String> listPagePush2RecForwardValid(List<Object> selectEdPks, String entityName) {
        return null;
    }

    /**
     * 表单页面下推收款单校验
     * @param info 界面数据
     * @return 校验错误信息
     */
    public String formPagePush2RecForwardValid(DynamicObject info){
        return null;
    }

}
