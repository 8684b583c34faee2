/* Stand-in of the host platform (kd.bos): rows of values for a batch of new entry rows. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    /** Declares the next column. */
    public TableValueSetter addField(String fieldKey) {
        fields.add(fieldKey);
        return this;
    }

    /** One row, values in column order. */
    public void addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
    }

    /** Sets a named column of an existing row. */
    public void set(String fieldKey, Object value, int row) {
        rows.get(row).put(fieldKey, value);
    }

    public int getCount() {
        return rows.size();
    }

    /** Host side (the model): the rows, field -> value. */
    List<Map<String, Object>> rows() {
        return rows;
    }
}
