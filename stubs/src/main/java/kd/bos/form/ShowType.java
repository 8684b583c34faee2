/* Stand-in of the host platform (kd.bos): where a form is shown. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
