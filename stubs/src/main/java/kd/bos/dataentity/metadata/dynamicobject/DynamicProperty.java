/* Stand-in of the host platform (kd.bos): a field of an entity type, with its kind and caption. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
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

    /**
     * Host side: the entity a ref field refers to in that record (the row holding the field): the fixed
     * one of the layout ("ref:bd_supplier"), or the value of the record's field that the layout names
     * ("ref:@feeoppunittype"); else null.
     */
    public String getRefEntity(DynamicObject record) {
        if (refEntity != null && refEntity.startsWith("@")) {
            String entity = record == null ? null : record.getString(refEntity.substring(1));
            return entity == null || entity.isEmpty() ? null : entity;
        }
        return refEntity;
    }
}
