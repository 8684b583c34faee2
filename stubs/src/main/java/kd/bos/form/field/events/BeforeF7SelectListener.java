/* Stand-in of the host platform (kd.bos): listener of base-data selector openings. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
