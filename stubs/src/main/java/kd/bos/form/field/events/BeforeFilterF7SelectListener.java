/* Stand-in of the host platform (kd.bos): listener of filter container selector openings. */
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
