/* Stand-in of the host platform (kd.bos): what a child form reports to its opener when it closes. */
package kd.bos.form;

public class CloseCallBack {

    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    /** Host side. */
    public String getActionId() {
        return actionId;
    }
}
