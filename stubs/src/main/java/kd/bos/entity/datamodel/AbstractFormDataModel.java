/* Stand-in of the host platform (kd.bos): the data model of a form, firing the model events on the form's plug-ins. */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.Fields;

/**
 * Values are converted to the field kind on the way in (a reference id becomes the stored record).
 * Outside init mode (beginInit/endInit, nestable) a changed value fires propertyChanged and marks the
 * data as changed; added and deleted rows fire afterAddRow, beforeDeleteRow and afterDeleteRow. In init
 * mode no event fires and nothing counts as a change.
 */
public class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private final List<AbstractFormPlugin> plugins;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    /** Host side: a model of that entity whose events go to those (live) plug-ins; starts with empty data. */
    public AbstractFormDataModel(MainEntityType type, List<AbstractFormPlugin> plugins) {
        this.type = type;
        this.plugins = plugins;
        this.data = new DynamicObject(type);
    }

    /** Host side: the loaded data; resets current rows and the changed flag. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    /** Host side: focuses a row of an entry. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    /** One entry row per row of the setter; afterAddRow fires once for all rows outside init mode. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter vs) {
        EntryProp entry = entry(entryKey);
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        int[] indexes = new int[vs.getCount()];
        RowDataEntity[] added = new RowDataEntity[vs.getCount()];
        for (int i = 0; i < vs.getCount(); i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> value : vs.rows().get(i).entrySet()) {
                DynamicProperty p = entry.getItemType().getProperty(value.getKey());
                if (p == null) {
                    throw new IllegalArgumentException("entry " + entryKey + " has no field " + value.getKey());
                }
                row.set(p.getName(), convert(p, value.getValue(), row));
            }
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i]);
        }
        if (initDepth == 0 && indexes.length > 0) {
            dataChanged = true;
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entry, added);
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.afterAddRow(args);
            }
        }
        return indexes;
    }

    @Override
    public Object getValue(String key) {
        EntryProp entry = Fields.entryOf(type, key);
        if (entry != null) {
            int row = getEntryCurrentRowIndex(entry.getName());
            return row < 0 ? null : getValue(key, row);
        }
        if (type.getProperty(key) == null && key.indexOf('.') < 0) {
            return null;
        }
        try {
            return data.get(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public Object getValue(String key, int row) {
        EntryProp entry = Fields.entryOf(type, key);
        if (entry == null) {
            return getValue(key);
        }
        return getEntryRowEntity(entry.getName(), row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        EntryProp entry = Fields.entryOf(type, key);
        if (entry != null) {
            int row = getEntryCurrentRowIndex(entry.getName());
            if (row < 0) {
                throw new IllegalStateException("entry " + entry.getName() + " has no current row");
            }
            setValue(key, value, row);
            return;
        }
        DynamicProperty p = type.getProperty(key);
        if (p == null || p instanceof EntryProp) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no field " + key);
        }
        change(data, p, 0, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        EntryProp entry = Fields.entryOf(type, key);
        if (entry == null) {
            setValue(key, value);
            return;
        }
        change(getEntryRowEntity(entry.getName(), row), entry.getItemType().getProperty(key), row, value);
    }

    private void change(DynamicObject target, DynamicProperty p, int row, Object value) {
        Object newValue = convert(p, value, target);
        Object oldValue = target.get(p.getName());
        if (same(oldValue, newValue)) {
            return;
        }
        target.set(p.getName(), newValue);
        if (initDepth == 0) {
            dataChanged = true;
            PropertyChangedArgs args = new PropertyChangedArgs(p,
                    new ChangeData[] {new ChangeData(row, oldValue, target.get(p.getName()))});
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == b) {
            return true;
        } else if (a == null || b == null) {
            return false;
        } else if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        } else if (a instanceof DynamicObject && b instanceof DynamicObject) {
            DynamicObject x = (DynamicObject) a;
            DynamicObject y = (DynamicObject) b;
            return x.getDataEntityType().getName().equals(y.getDataEntityType().getName())
                    && x.getPkValue() != null && !Long.valueOf(0L).equals(x.getPkValue())
                    && x.getPkValue().equals(y.getPkValue());
        }
        return a.equals(b);
    }

    /** The value in the field's kind: a reference id becomes the stored record of the entity it refers to in that record, numbers the field's number type, an empty decimal 0. */
    private static Object convert(DynamicProperty p, Object value, DynamicObject record) {
        String kind = p.getKind();
        if ("boolean".equals(kind)) {
            if (value == null) {
                return Boolean.FALSE;
            }
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
        }
        if ("decimal".equals(kind)) {
            if (value instanceof BigDecimal) {
                return value;
            }
            String text = value == null ? "" : value.toString().trim();
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        }
        if (value == null) {
            return null;
        }
        if ("ref".equals(kind)) {
            if (value instanceof DynamicObject) {
                return value;
            }
            long id = DataStore.id(value);
            return id == 0L ? null : DataStore.load(p.getRefEntity(record), id);
        } else if ("long".equals(kind) || "int".equals(kind)) {
            if (value instanceof Number || value instanceof String) {
                String text = value.toString().trim();
                if (text.isEmpty()) {
                    return null;
                }
                long number = new BigDecimal(text).longValue();
                return "long".equals(kind) ? (Object) number : (Object) (int) number;
            }
            return value;
        } else if ("text".equals(kind) || "combo".equals(kind)) {
            return value instanceof String || value instanceof Date ? value : value.toString();
        }
        return value;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return Fields.fieldOf(type, key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        entry(entryKey);
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /** The focused row: the last one focused or created, else the first; -1 when the entry is empty. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return size > 0 ? 0 : -1;
        }
        return Math.min(row, size - 1);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        EntryProp entry = entry(entryKey);
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        if (initDepth == 0) {
            dataChanged = true;
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entry, new RowDataEntity[] {new RowDataEntity(index)});
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.afterAddRow(args);
            }
        }
        return index;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        EntryProp entry = entry(entryKey);
        if (initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entry, rows.clone());
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection entryRows = data.getDynamicObjectCollection(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if ((i == sorted.length - 1 || sorted[i] != sorted[i + 1]) && sorted[i] >= 0 && sorted[i] < entryRows.size()) {
                entryRows.remove(sorted[i]);
            }
        }
        if (initDepth == 0) {
            dataChanged = true;
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entry);
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!rows.isEmpty() && initDepth == 0) {
            dataChanged = true;
        }
        rows.clear();
        currentRows.remove(entryKey);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    private EntryProp entry(String entryKey) {
        DynamicProperty p = type.getProperty(entryKey);
        if (!(p instanceof EntryProp)) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no entry " + entryKey);
        }
        return (EntryProp) p;
    }

    private List<AbstractFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }
}
