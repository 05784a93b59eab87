// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

/** Multi-language text; kept as an OrmLocaleValue. A String sets the current language's text. */
public class MuliLangTextProp extends TextProp {

    @Override
    public Object createDefaultValue() {
        return new OrmLocaleValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object convert(Object value, Object oldValue) {
        if (value instanceof Map) {
            OrmLocaleValue v = new OrmLocaleValue();
            ((Map<Object, Object>) value).forEach((k, x) -> v.put(String.valueOf(k), x == null ? null : x.toString()));
            return v;
        }
        OrmLocaleValue v = oldValue instanceof LocaleString ? new OrmLocaleValue((LocaleString) oldValue) : new OrmLocaleValue();
        v.setLocaleValue(value == null ? null : value.toString());
        return v;
    }
}
