/* Stand-in of the host platform (kd.bos): a confirm box a view was asked to show, and the user's answer. */
package kd.bos.host;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;

public class Confirm {

    private final String message;
    private final ConfirmCallBackListener listener;
    private MessageBoxResult result;

    public Confirm(String message, ConfirmCallBackListener listener) {
        this.message = message;
        this.listener = listener;
    }

    public String getMessage() {
        return message;
    }

    public ConfirmCallBackListener getListener() {
        return listener;
    }

    /** The answer, null while the box is open. */
    public MessageBoxResult getResult() {
        return result;
    }

    /** Host side: the user answers. */
    public void setResult(MessageBoxResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "Confirm(" + message + ")";
    }
}
