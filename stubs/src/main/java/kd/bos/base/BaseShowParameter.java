/* Stand-in of the host platform (kd.bos): the parameter a base-data form is shown with. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
