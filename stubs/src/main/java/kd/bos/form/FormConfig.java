/* Stand-in of the host platform (kd.bos): the configuration of a shown form (its app and entity). */
package kd.bos.form;

public class FormConfig {

    private final String appId;
    private final String entityTypeId;

    /** Host side. */
    public FormConfig(String appId, String entityTypeId) {
        this.appId = appId;
        this.entityTypeId = entityTypeId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
