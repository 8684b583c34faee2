/* Stand-in of the host platform (kd.bos): how a form is shown. */
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /** Host side. */
    public ShowType getShowType() {
        return showType;
    }

    public void setInlineStyleCss(String inlineStyleCss) {
    }
}
