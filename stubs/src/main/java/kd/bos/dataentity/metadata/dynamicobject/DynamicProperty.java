/* Stand-in of the host platform (kd.bos): a field of an entity type, with its kind and caption. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String kind;
    private final String refEntity;
    private final LocaleString displayName;

    /** Host side: kind is one of text, mltext, long, int, decimal, date, boolean, combo, ref, entry. */
    public DynamicProperty(String name, String kind, String refEntity, String caption) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.displayName = new LocaleString(caption == null ? name : caption);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** Host side: the field kind. */
    public String getKind() {
        return kind;
    }

    /** Host side: the referenced entity of a ref field, else null. */
    public String getRefEntity() {
        return refEntity;
    }
}
