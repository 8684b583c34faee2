/* Stand-in of the host platform (kd.bos): queries on the in-memory store giving flat rows keyed by the selected names. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /**
     * Rows of the records matching all filters, keyed by each selected name (dotted names kept, a
     * reference gives its id); one row per entry row when entry fields are selected; ordered by
     * {@code orderBy} ("field [asc|desc], ...") when given, else in stored order.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        List<String> fields = names(selectFields);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        String entry = null;
        for (String field : fields) {
            String head = field.split("\\.")[0];
            if (type != null && type.getProperty(head) instanceof EntryProp) {
                entry = head;
                break;
            }
        }
        List<DynamicObject> sources = new ArrayList<>();
        for (DynamicObject record : DataStore.rows(entityName)) {
            if (entry == null) {
                if (DataStore.matches(record, filters)) {
                    sources.add(record);
                }
                continue;
            }
            List<DynamicObject> entryRows = new ArrayList<>(record.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject view = DataStore.copy(record);
                DynamicObjectCollection viewRows = view.getDynamicObjectCollection(entry);
                viewRows.clear();
                if (entryRow != null) {
                    viewRows.add(entryRow);
                }
                if (DataStore.matches(view, filters)) {
                    sources.add(view);
                }
            }
        }
        sort(sources, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String field : fields) {
            rowType.addProperty(new DynamicProperty(field, null, null, field));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject source : sources) {
            DynamicObject row = new DynamicObject(rowType);
            for (String field : fields) {
                List<Object> values = DataStore.values(source, field);
                row.set(field, values.isEmpty() ? null : values.get(0));
            }
            result.add(row);
        }
        return result;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        final Iterator<DynamicObject> rows = query(entityName, selectFields, filters, orderBy).iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Row next() {
                final DynamicObject row = rows.next();
                return new Row() {
                    @Override
                    public String getString(String field) {
                        return row.getString(field);
                    }
                };
            }

            // Closing does nothing in this stub, because every row is already held in memory,
            // whereas the platform's DataSet frees the resources of its underlying query when it
            // is closed.
            @Override
            public void close() {
            }
        };
    }

    /** Whether any stored record matches all filters. */
    public static boolean exists(String entityName, QFilter[] filters) {
        for (DynamicObject record : DataStore.rows(entityName)) {
            if (DataStore.matches(record, filters)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> names(String selectFields) {
        List<String> names = new ArrayList<>();
        if (selectFields != null) {
            for (String name : selectFields.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    private static void sort(List<DynamicObject> sources, String orderBy) {
        List<String> parts = names(orderBy);
        Collections.reverse(parts);
        for (String part : parts) {
            String[] words = part.split("\\s+");
            final String field = words[0];
            final int sign = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? -1 : 1;
            Collections.sort(sources, new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject a, DynamicObject b) {
                    return sign * QFilter.compare(first(a, field), first(b, field));
                }
            });
        }
    }

    private static Object first(DynamicObject record, String field) {
        List<Object> values = DataStore.values(record, field);
        return values.isEmpty() ? null : values.get(0);
    }
}
