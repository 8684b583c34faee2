/* Stand-in of the host platform (kd.bos): whole records from the in-memory store (deep copies). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** Copies of the records matching all filters, id -> record, in stored order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject record : find(entityName, filters)) {
            result.put(record.getPkValue(), record);
        }
        return result;
    }

    /** Copies of the records matching all filters, in stored order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> records = find(entityName, filters);
        return records.toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : DataStore.rows(entityName)) {
            if (DataStore.matches(record, filters)) {
                result.add(DataStore.copy(record));
            }
        }
        return result;
    }
}
