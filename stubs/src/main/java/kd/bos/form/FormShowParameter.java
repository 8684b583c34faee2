/* Stand-in of the host platform (kd.bos): the parameter a form is shown with. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.host.FormMetadata;

public class FormShowParameter {

    private String formId;
    private String appId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private OperationStatus status;
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    /** Host side: the app the form is opened in. */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The app id and the entity of the form (its metadata's entity, else the form id). */
    public FormConfig getFormConfig() {
        return new FormConfig(appId, entityOf(formId));
    }

    /** Host side: the entity of a form id. */
    protected static String entityOf(String formId) {
        FormMetadata metadata = formId == null ? null : FormMetadata.get(formId);
        return metadata == null ? formId : metadata.getEntityType().getName();
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    /** The live custom parameters. */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** Host side. */
    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + formId + ")";
    }
}
