/* Stand-in of the host platform (kd.bos): an entity type that can be referenced, with its display-name property. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class RefEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private final String nameProperty;

    public RefEntityType(String name, String nameProperty) {
        super(name);
        this.nameProperty = nameProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }
}
