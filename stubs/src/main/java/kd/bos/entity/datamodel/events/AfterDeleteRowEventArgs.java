/* Stand-in of the host platform (kd.bos): entry rows were deleted. */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs {

    private final EntryProp entryProp;
    private final int[] rowIndexs;

    /** Host side. */
    public AfterDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    /** Host side: the deleted rows (indexes before the deletion). */
    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
