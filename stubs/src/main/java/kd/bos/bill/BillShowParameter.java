/* Stand-in of the host platform (kd.bos): the parameter a bill form is shown with. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    /** The pk of the bill to open; null or 0 = a new bill. */
    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** Host side. */
    public Object getPkId() {
        return pkId;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
    }

    public void setCustomParam(String key, Object value) {
        getCustomParams().put(key, value);
    }

    public void setEnableUserReentrant(boolean enableUserReentrant) {
    }
}
