// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.entity;

/** The value a multi-language property holds inside a data entity. */
public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(java.util.Map<String, String> values) {
        if (values != null) {
            putAll(values);
        }
    }
}
