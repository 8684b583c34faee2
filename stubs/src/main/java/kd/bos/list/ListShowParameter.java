/* Stand-in of the host platform (kd.bos): the parameter a list (or an F7 selector list) is shown with. */
package kd.bos.list;

import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect = true;

    public String getBillFormId() {
        return billFormId;
    }

    /** Host side: the bill form listed. */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The app id and the entity of the listed bill. */
    @Override
    public FormConfig getFormConfig() {
        return new FormConfig(getAppId(), entityOf(billFormId));
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setSelectedRow(Object pk) {
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** Host side. */
    public boolean isMultiSelect() {
        return multiSelect;
    }

    @Override
    public String toString() {
        return "ListShowParameter(" + getFormId() + ", " + billFormId + ")";
    }
}
