/* Stand-in of the host platform (kd.bos): a record whose values are keyed by the property names of its type. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A new record: entries empty, numbers 0, booleans false, texts "", others null. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), initialValue(p));
        }
    }

    private Object initialValue(IDataEntityProperty p) {
        if (p instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
        }
        String kind = p instanceof DynamicProperty ? ((DynamicProperty) p).getKind() : null;
        if ("long".equals(kind)) {
            return 0L;
        } else if ("int".equals(kind)) {
            return 0;
        } else if ("decimal".equals(kind)) {
            return BigDecimal.ZERO;
        } else if ("boolean".equals(kind)) {
            return Boolean.FALSE;
        } else if ("text".equals(kind) || "combo".equals(kind)) {
            return "";
        }
        return null;
    }

    /**
     * The value of a property. A flat key (query rows carry dotted names) is read first, else a dotted
     * name walks references. A reference held as an id is resolved through the data store.
     */
    public Object get(String prop) {
        if (values.containsKey(prop)) {
            Object v = values.get(prop);
            DynamicProperty p = type.getProperty(prop);
            String refEntity = p != null && "ref".equals(p.getKind()) ? p.getRefEntity(this) : null;
            if (v != null && !(v instanceof DynamicObject) && refEntity != null) {
                long id = DataStore.id(v);
                return id == 0L ? null : DataStore.load(refEntity, id);
            }
            return v;
        }
        int dot = prop.indexOf('.');
        if (dot > 0 && values.containsKey(prop.substring(0, dot))) {
            Object head = get(prop.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(prop.substring(dot + 1));
            }
            return null;
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + prop);
    }

    /** Sets a property; numbers take the field's type. */
    public void set(String prop, Object value) {
        if (values.containsKey(prop) || type.getProperty(prop) != null) {
            values.put(prop, convert(type.getProperty(prop), value));
            return;
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + prop);
    }

    /** The text of a value; a reference gives its id, null stays null. */
    public String getString(String prop) {
        Object v = get(prop);
        if (v == null) {
            return null;
        } else if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    /** A number as long; a reference gives its id (also when the id does not resolve), null gives 0. */
    public long getLong(String prop) {
        return toLong(raw(prop));
    }

    public int getInt(String prop) {
        return (int) toLong(raw(prop));
    }

    public boolean getBoolean(String prop) {
        Object v = get(prop);
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        } else if (v instanceof String) {
            return "true".equalsIgnoreCase((String) v) || "1".equals(v);
        }
        return false;
    }

    /** A number as BigDecimal (Integer, Long, Double and numeric strings convert); null gives 0. */
    public BigDecimal getBigDecimal(String prop) {
        Object v = get(prop);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        } else if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        } else if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim());
        }
        return BigDecimal.ZERO;
    }

    public Date getDate(String prop) {
        Object v = get(prop);
        return v instanceof Date ? (Date) v : null;
    }

    /** The referenced record, or null. */
    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    /** The id as a Long (0L when unsaved), null when the record has no id. */
    public Object getPkValue() {
        Object id = values.get("id");
        if (id == null || id instanceof Long) {
            return id;
        }
        return DataStore.id(id);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String prop) {
        return type.getProperty(prop) != null || values.containsKey(prop);
    }

    private static Object convert(DynamicProperty p, Object value) {
        if (p == null || !(value instanceof Number)) {
            return value;
        } else if ("long".equals(p.getKind()) && !(value instanceof Long)) {
            return ((Number) value).longValue();
        } else if ("int".equals(p.getKind()) && !(value instanceof Integer)) {
            return ((Number) value).intValue();
        } else if ("decimal".equals(p.getKind()) && !(value instanceof BigDecimal)) {
            return value instanceof Double || value instanceof Float
                    ? BigDecimal.valueOf(((Number) value).doubleValue()) : BigDecimal.valueOf(((Number) value).longValue());
        }
        return value;
    }

    /** The value without resolving an id-held reference (dotted names walk as in get). */
    private Object raw(String prop) {
        return values.containsKey(prop) ? values.get(prop) : get(prop);
    }

    private static long toLong(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return DataStore.id(v);
    }

    @Override
    public String toString() {
        return type.getName() + "(" + values.get("id") + ")";
    }
}
