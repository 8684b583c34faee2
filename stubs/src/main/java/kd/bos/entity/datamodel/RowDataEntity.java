/* Stand-in of the host platform (kd.bos): an entry row added to the model. */
package kd.bos.entity.datamodel;

public class RowDataEntity {

    private final int rowIndex;

    /** Host side. */
    public RowDataEntity(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
