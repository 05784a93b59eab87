// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/** Text per language key (zh_CN, en_US ...); the current language comes from the request context. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String GLANG = "GLang";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static String currentLang() {
        try {
            return Lang.get().toString();
        } catch (RuntimeException e) {
            return "zh_CN";
        }
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    @Override
    public String getLocaleValue() {
        String v = get(currentLang());
        if (v == null) {
            v = get(GLANG);
        }
        if (v == null) {
            v = get("zh_CN");
        }
        if (v == null && !isEmpty()) {
            v = values().stream().filter(x -> x != null).findFirst().orElse(null);
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
