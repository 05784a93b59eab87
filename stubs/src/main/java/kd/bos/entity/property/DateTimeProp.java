// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Date and time; kept as a java.util.Date (text in yyyy-MM-dd[ HH:mm[:ss]] or millis accepted). */
public class DateTimeProp extends FieldProp {

    @Override
    public Object convert(Object value, Object oldValue) {
        if (value == null || value instanceof Date) {
            return value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            if (s.length() == f.length()) {
                try {
                    return new SimpleDateFormat(f).parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }
}
