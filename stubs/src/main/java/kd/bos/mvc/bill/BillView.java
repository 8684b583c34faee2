/* Stand-in of the host platform (kd.bos): a shown bill form. */
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormMetadata;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    /** Host side. */
    public BillView(FormShowParameter parameter, FormMetadata metadata) {
        super(parameter, metadata);
    }
}
