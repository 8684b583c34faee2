/* Stand-in of the host platform (kd.bos): a confirm box a view was asked to show, and the user's answer. */
package kd.bos.host;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;

public class Confirm {

    private final String message;
    private final MessageBoxOptions options;
    private final ConfirmTypes type;
    private final ConfirmCallBackListener listener;
    private MessageBoxResult result;

    public Confirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        this.message = message;
        this.options = options;
        this.type = type;
        this.listener = listener;
    }

    public String getMessage() {
        return message;
    }

    public MessageBoxOptions getOptions() {
        return options;
    }

    public ConfirmTypes getType() {
        return type;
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
