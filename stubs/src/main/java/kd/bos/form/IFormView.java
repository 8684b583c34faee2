/* Stand-in of the host platform (kd.bos): a shown form as its plug-ins see it. */
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    /** The parameter the form was opened with. */
    FormShowParameter getFormShowParameter();

    /** The control of that key (one instance per key), null when the form has none. */
    <T extends Control> T getControl(String key);

    /** The cell editor of an entry field in that row. */
    Control getFlexControl(String key, int row);

    IDataModel getModel();

    IPageCache getPageCache();

    /** Opens a form (recorded by the view). */
    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack);

    OperationResult invokeOperation(String opKey);

    OperationResult invokeOperation(String opKey, OperateOption option);

    /** Locks or unlocks those fields in one entry row (-1 for header fields). */
    void setEnable(Boolean enabled, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void setFormTitle(LocaleString title);

    /** Redraws a control or entry grid from the model. */
    void updateView(String key);

    /** Redraws one entry cell. */
    void updateView(String key, int row);

    /** Marks those fields of a row (-1 for header fields) with a back colour. */
    void setBackColor(String color, int row, String... keys);
}
