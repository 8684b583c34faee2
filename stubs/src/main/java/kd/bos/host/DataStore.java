/* Stand-in of the host platform (kd.bos): the in-memory database, rows by entity, seeded by the host side. */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final long FIRST_ID = 1000000L;

    private static final Map<String, List<DynamicObject>> ROWS = new LinkedHashMap<>();
    private static long lastId = FIRST_ID;

    public static synchronized void clear() {
        ROWS.clear();
        lastId = FIRST_ID;
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    /** An empty object of that entity's metadata type. */
    public static DynamicObject newObject(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            throw new IllegalArgumentException("No metadata/" + entity + ".json on the class path");
        }
        return new DynamicObject(type);
    }

    /** A new object with the key/value pairs set (a reference as id or object), saved. */
    public static DynamicObject add(String entity, Object... kv) {
        DynamicObject obj = newObject(entity);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return save(obj);
    }

    /** Stores the object, replacing a stored one of the same id; new ids go to it and its entry rows. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        List<DynamicObject> rows = ROWS.get(obj.getDataEntityType().getName());
        if (rows == null) {
            rows = new ArrayList<>();
            ROWS.put(obj.getDataEntityType().getName(), rows);
        }
        long id = obj.getLong("id");
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getLong("id") == id) {
                rows.set(i, obj);
                return obj;
            }
        }
        rows.add(obj);
        return obj;
    }

    /** The stored rows of an entity (never null). */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = ROWS.get(entity);
        return rows == null ? new ArrayList<DynamicObject>() : new ArrayList<>(rows);
    }

    /** The stored object of that id, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        long id = id(pk);
        List<DynamicObject> rows = ROWS.get(entity);
        if (rows != null) {
            for (DynamicObject row : rows) {
                if (row.getLong("id") == id) {
                    return row;
                }
            }
        }
        return null;
    }

    /** An id given as a number, a text (blank: 0) or a record; null gives 0. */
    public static long id(Object pk) {
        if (pk == null) {
            return 0L;
        } else if (pk instanceof DynamicObject) {
            return id(((DynamicObject) pk).getPkValue());
        } else if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = pk.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    /** Host side: whether a record matches all filters (null filters are skipped). */
    public static boolean matches(DynamicObject record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A deep copy: entry rows copied, references shared. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    rows.add(copy(row));
                }
            } else if (isRef(type, name)) {
                Object ref = obj.get(name);
                long id = obj.getLong(name);
                copy.set(name, ref != null ? ref : id != 0L ? id : null);
            } else {
                copy.set(name, obj.get(name));
            }
        }
        return copy;
    }

    /**
     * Host side: the values a property path reaches from an object (for filters and query rows). A flat
     * key is read first; else the path walks references and entries (one value per entry row, null for
     * an empty entry). A path ending at a record or entry row gives its id; a reference whose record is
     * not stored gives its id.
     */
    public static List<Object> values(DynamicObject obj, String path) {
        String[] segments = obj.containsProperty(path) ? new String[] {path} : path.split("\\.");
        List<Object> current = new ArrayList<>();
        current.add(obj);
        for (String segment : segments) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o instanceof DynamicObject) {
                    DynamicObject d = (DynamicObject) o;
                    Object v = d.get(segment);
                    if (v instanceof DynamicObjectCollection) {
                        DynamicObjectCollection rows = (DynamicObjectCollection) v;
                        if (rows.isEmpty()) {
                            next.add(null);
                        } else {
                            next.addAll(rows);
                        }
                    } else if (v == null && isRef(d.getDataEntityType(), segment) && d.getLong(segment) != 0L) {
                        next.add(d.getLong(segment));
                    } else {
                        next.add(v);
                    }
                } else if (o instanceof Long && "id".equals(segment)) {
                    next.add(o);
                } else {
                    next.add(null);
                }
            }
            current = next;
        }
        List<Object> result = new ArrayList<>(current.size());
        for (Object o : current) {
            result.add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
        }
        return result;
    }

    private static boolean isRef(DynamicObjectType type, String name) {
        DynamicProperty p = type.getProperty(name);
        return p != null && "ref".equals(p.getKind());
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }
}
