/* Stand-in of the host platform (kd.bos): listener of tab page selections. */
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
