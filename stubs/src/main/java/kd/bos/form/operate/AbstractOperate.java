/* Stand-in of the host platform (kd.bos): an operation of a form (the source of the operation events). */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {

    private final String operateKey;
    private final OperateOption option;

    /** Host side. */
    protected AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The same option on every call. */
    public OperateOption getOption() {
        return option;
    }
}
