/* Stand-in of the host platform (kd.bos): listener of toolbar item clicks. */
package kd.bos.form.control.events;

public interface ItemClickListener {

    void itemClick(ItemClickEvent evt);
}
