package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Writing values into a form without firing its change events.
 */
public class TmcViewInputHelper {

    /**
     * Sets an entry field of one row in init mode, so no propertyChanged fires, and shows it.
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        AbstractFormDataModel formModel = (AbstractFormDataModel) model;
        formModel.beginInit();
        model.setValue(key, value, row);
        formModel.endInit();
        view.updateView(key, row);
    }

    /**
     * Sets a header field in init mode and shows it.
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        AbstractFormDataModel formModel = (AbstractFormDataModel) model;
        formModel.beginInit();
        model.setValue(key, value);
        formModel.endInit();
        view.updateView(key);
    }

    /**
     * Clears the fields of one row in init mode and shows them.
     */
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, int row, String... keys) {
        AbstractFormDataModel formModel = (AbstractFormDataModel) model;
        formModel.beginInit();
        for (String key : keys) {
            model.setValue(key, null, row);
        }
        formModel.endInit();
        for (String key : keys) {
            view.updateView(key, row);
        }
    }

    /**
     * Appends one entry row per map (field key to value; a base-data field takes a record or an
     * id), after removing the existing rows when {@code clearFirst}. Callers wrap it in
     * beginInit/endInit and refresh the entry.
     */
    public static void batchFillEntity(String entryKey, IDataModel model, List<Map<String, Object>> rows, boolean clearFirst) {
        if (clearFirst) {
            model.deleteEntryData(entryKey);
        }
        for (Map<String, Object> values : rows) {
            int row = model.createNewEntryRow(entryKey);
            for (Map.Entry<String, Object> field : values.entrySet()) {
                model.setValue(field.getKey(), field.getValue(), row);
            }
        }
    }

    public static void batchFillEntity(String entryKey, IDataModel model, List<Map<String, Object>> rows) {
        batchFillEntity(entryKey, model, rows, true);
    }

    /**
     * True when every named field (null names skipped) has a value; otherwise tells the user which
     * fields are empty and returns false. {@code flag} does not change the check.
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String... props) {
        List<String> emptyFields = new ArrayList<>(props.length);
        for (String prop : props) {
            if (prop != null && EmptyUtil.isEmpty(model.getValue(prop))) {
                emptyFields.add(model.getProperty(prop).getDisplayName().getLocaleValue());
            }
        }
        if (emptyFields.isEmpty()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("请先填写“%s”。", "TmcViewInputHelper_0",
                "tmc-fbp-formplugin", String.join("”、“", emptyFields)));
        return false;
    }
}
