/* Stand-in of the host platform (kd.bos): kinds of confirm boxes. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
