/* Stand-in of the host platform (kd.bos): a date field's editor. */
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class DateEdit extends Control {

    private Date minDate;

    /** Host side. */
    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    /** Host side. */
    public Date getMinDate() {
        return minDate;
    }
}
