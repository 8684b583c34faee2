package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

/**
 * Compares two versions of a bill: header values, and entry rows matched by a key field.
 */
public class DynamicObjectCompareHelper {

    /**
     * Property name to a comparable value: a reference gives its pk, a decimal its value without
     * trailing zeros, empty text null, and an entry the list of its rows' maps.
     */
    public static Map<String, Object> dynamicObj2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>(16);
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    rows.add(dynamicObj2Map(row));
                }
                map.put(name, rows);
            } else {
                map.put(name, comparable(obj.get(name)));
            }
        }
        return map;
    }

    /**
     * The keys held by both maps whose values differ, each with its old and new value.
     */
    public static Map<String, List<Object>> entriesDiffering(Map<String, Object> oldMap, Map<String, Object> newMap) {
        Map<String, List<Object>> diffs = new LinkedHashMap<>(16);
        for (Map.Entry<String, Object> entry : oldMap.entrySet()) {
            String key = entry.getKey();
            if (newMap.containsKey(key) && !Objects.equals(entry.getValue(), newMap.get(key))) {
                diffs.put(key, Arrays.asList(entry.getValue(), newMap.get(key)));
            }
        }
        return diffs;
    }

    /**
     * Whether the entry differs between the model's bill and the comparison bill: a row without a
     * row of the same entryKey value on the other side, or a field value that differs.
     */
    public static boolean comparePropForEntryGrid(IDataModel model, DynamicObject compareBill, String entryName, String entryKey) {
        DynamicObjectCollection rows = model.getEntryEntity(entryName);
        List<DynamicObject> others = entryRows(compareBill, entryName);
        if (rows.size() != others.size()) {
            return true;
        }
        for (DynamicObject row : rows) {
            if (!differingFields(row, findRow(others, entryKey, row)).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0 ? BigDecimal.ZERO : ((BigDecimal) value).stripTrailingZeros();
        }
        if ("".equals(value)) {
            return null;
        }
        return value;
    }

    static List<DynamicObject> entryRows(DynamicObject bill, String entryName) {
        if (bill.getDataEntityType().getProperties().containsKey(entryName)) {
            return bill.getDynamicObjectCollection(entryName);
        }
        return Collections.emptyList();
    }

    /**
     * The row of rows whose entryKey value equals that of row, or null.
     */
    static DynamicObject findRow(List<DynamicObject> rows, String entryKey, DynamicObject row) {
        Object key = comparable(row.get(entryKey));
        for (DynamicObject other : rows) {
            if (Objects.equals(key, comparable(other.get(entryKey)))) {
                return other;
            }
        }
        return null;
    }

    /**
     * The fields of row, id aside, whose values differ in other; all of them when other is null.
     */
    static List<String> differingFields(DynamicObject row, DynamicObject other) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name)) {
                continue;
            }
            if (other == null || !other.getDataEntityType().getProperties().containsKey(name)
                    || !Objects.equals(comparable(row.get(name)), comparable(other.get(name)))) {
                fields.add(name);
            }
        }
        return fields;
    }
}
