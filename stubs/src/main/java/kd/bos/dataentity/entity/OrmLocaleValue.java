/* Stand-in for the host platform's OrmLocaleValue: the value of a multilingual property of a full object. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue() {
        super(null);
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    /** The text of the default locale; with one locale it is the locale value. */
    public String getDefaultItem() {
        return getLocaleValue();
    }
}
