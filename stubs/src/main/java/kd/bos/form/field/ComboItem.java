/* Stand-in of the host platform (kd.bos): an option of a combo field or filter column. */
package kd.bos.form.field;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    private String captionText() {
        return caption == null ? null : caption.getLocaleValue();
    }

    /** Items are equal when value and caption text are. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComboItem)) {
            return false;
        }
        ComboItem other = (ComboItem) o;
        return Objects.equals(value, other.value) && Objects.equals(captionText(), other.captionText());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return captionText() + "=" + value;
    }
}
