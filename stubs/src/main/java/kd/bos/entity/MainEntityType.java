/* Stand-in of the host platform (kd.bos): the type of a bill or base-data entity. */
package kd.bos.entity;

public class MainEntityType extends RefEntityType {

    private static final long serialVersionUID = 1L;

    private final String mainOrg;

    private final String baseFormId;

    public MainEntityType(String name, String nameProperty, String mainOrg, String baseFormId) {
        super(name, nameProperty);
        this.mainOrg = mainOrg;
        this.baseFormId = baseFormId;
    }

    /** The form this one extends, or null. */
    public String getBaseFormId() {
        return baseFormId;
    }

    /** Key of the main org field, or null. */
    public String getMainOrg() {
        return mainOrg;
    }
}
