package kd.tmc.fbp.formplugin.tool;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * @Description 实用工具选项卡的处理逻辑
 */
public interface ITmcToolExecute {

    /**
     * Runs the tab's tool after execute, download or propreplace.
     */
    void execute(IFormView view, AfterDoOperationEventArgs args) throws Exception;

    /**
     * Checks the tab's inputs before execute or download; may cancel the operation.
     */
    default void volidate(IFormView view, BeforeDoOperationEventArgs args) throws Exception {
    }

    /**
     * Reacts to a field change on the tab.
     */
    default void propertyChanged(IFormView view, PropertyChangedArgs args) throws Exception {
    }
}
