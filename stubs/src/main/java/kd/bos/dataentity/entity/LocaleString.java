/* Stand-in for the host platform's LocaleString: a multilingual text (the stand-in has one locale). */
package kd.bos.dataentity.entity;

public class LocaleString {

    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
