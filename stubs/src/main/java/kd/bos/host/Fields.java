/* Stand-in of the host platform (kd.bos): host-side lookups of fields in an entity type. */
package kd.bos.host;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class Fields {

    private Fields() {
    }

    /** The entry holding that field, null for a header field or an unknown key. */
    public static EntryProp entryOf(DynamicObjectType type, String field) {
        if (type.getProperty(field) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(field) != null) {
                return (EntryProp) p;
            }
        }
        return null;
    }

    /** The header property (entries included) or entry field of that key, else null. */
    public static DynamicProperty fieldOf(DynamicObjectType type, String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        EntryProp entry = entryOf(type, key);
        return entry == null ? null : entry.getItemType().getProperty(key);
    }
}
