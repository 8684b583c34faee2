/* Stand-in of the host platform (kd.bos): a column of a filter container. */
package kd.bos.filter;

public class FilterColumn {

    private final String fieldName;

    /** Host side. */
    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The filtered property path, e.g. "company.name". */
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + fieldName + ")";
    }
}
