/* Stand-in of the host platform (kd.bos): an entry row added to the model. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {

    private final int rowIndex;
    private final DynamicObject dataEntity;

    /** Host side. */
    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** Host side: the row's record. */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
