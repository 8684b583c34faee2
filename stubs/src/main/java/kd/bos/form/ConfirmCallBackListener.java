/* Stand-in of the host platform (kd.bos): the callback of a confirm box. */
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    /** Host side. */
    public String getCallBackId() {
        return callBackId;
    }

    /** Host side. */
    public Object getPlugin() {
        return plugin;
    }
}
