/*
 * Handler for the writeoperationlog tab, whose execute body is empty.
 */
package kd.tmc.fbp.formplugin.tool;

import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;

/**
 * @Description 操作执行逻辑
 */
public class WriteOperationLogImpl implements ITmcToolExecute {

    @Override
    public void execute(IFormView view, AfterDoOperationEventArgs args) throws Exception {
    }

}
