/* Stand-in of the host platform (kd.bos): a row selected in a list. */
package kd.bos.entity.datamodel;

/**
 * Selected row's keys and bill number, fixed at construction; the one-argument constructor nulls
 * the rest.
 */
public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;
    private final String billNo;

    /** Host side. */
    public ListSelectedRow(Object primaryKeyValue) {
        this(primaryKeyValue, null, null);
    }

    /** Host side. */
    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String billNo) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.billNo = billNo;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    @Override
    public String toString() {
        return "ListSelectedRow(" + primaryKeyValue + ", " + entryPrimaryKeyValue + ", " + billNo + ")";
    }
}
