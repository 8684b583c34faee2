/* Stand-in of the host platform (kd.bos): the callback of a confirm box. */
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
    }

    /** Host side. */
    public String getCallBackId() {
        return callBackId;
    }
}
