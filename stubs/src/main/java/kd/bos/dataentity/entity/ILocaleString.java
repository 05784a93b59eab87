// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    default String getItem(String lang) {
        return get(lang);
    }

    default void setItem(String lang, String value) {
        put(lang, value);
    }
}
