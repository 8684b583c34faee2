/* Stand-in of the host platform (kd.bos): a common (combo) column of a filter container. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private List<ComboItem> comboItems = new ArrayList<>();
    private List<Object> defaultValues = new ArrayList<>();

    /** Host side. */
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    /** The live option list. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** The column shows this list from now on. */
    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The column's default value (its only one). */
    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        defaultValues.add(value);
    }

    /** The column's default value (its only one). */
    public void setDefValue(String value) {
        setDefaultValue(value);
    }

    /** The default values; empty when none. */
    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
