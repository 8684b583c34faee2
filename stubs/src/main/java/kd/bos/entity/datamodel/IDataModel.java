/* Stand-in of the host platform (kd.bos): the data model of a form (its bill and entry rows). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    /** A header field, or an entry field in the entry's current row. */
    Object getValue(String key);

    /** An entry field in that row. */
    Object getValue(String key, int row);

    /** Sets a header field, or an entry field in the entry's current row; fires propertyChanged. */
    void setValue(String key, Object value);

    /** Sets an entry field in that row; fires propertyChanged. */
    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    /** The field (header, entry, or entry field) of that key, null when the form lacks it. */
    IDataEntityProperty getProperty(String key);

    /** The live rows of an entry. */
    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    int getEntryRowCount(String entryKey);

    /** Appends a row, makes it current and returns its index; fires afterAddRow. */
    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    /** Fires beforeDeleteRow (a cancel stops it), deletes, fires afterDeleteRow. */
    void deleteEntryRows(String entryKey, int[] rows);

    /** Removes all rows of the entry. */
    void deleteEntryData(String entryKey);

    boolean getDataChanged();

    void setDataChanged(boolean changed);
}
