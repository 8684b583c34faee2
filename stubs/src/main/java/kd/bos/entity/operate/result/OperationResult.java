/* Stand-in of the host platform (kd.bos): the result of an operation. */
package kd.bos.entity.operate.result;

public class OperationResult {

    private final boolean success;

    /** Host side. */
    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
