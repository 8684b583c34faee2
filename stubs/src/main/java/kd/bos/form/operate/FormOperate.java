/* Stand-in of the host platform (kd.bos): an operation invoked on a form, with its type and parameters from the metadata. */
package kd.bos.form.operate;

import java.util.Map;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    private final String type;
    private final Map<String, Object> parameter;
    private final String entityId;

    /** Host side. */
    public FormOperate(String operateKey, String type, Map<String, Object> parameter, String entityId,
            OperateOption option) {
        super(operateKey, option);
        this.type = type;
        this.parameter = parameter;
        this.entityId = entityId;
    }

    public String getType() {
        return type;
    }

    /** The operation's parameters, null when the metadata gives none. */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    public String getEntityId() {
        return entityId;
    }
}
