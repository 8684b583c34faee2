/* Stand-in of the host platform (kd.bos): listener of hyperlink clicks. */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
