// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.datamodel;

public class KeyValue {
    public String key;
    public Object value;
    public Object[] extend;
    public int seq;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public KeyValue(String key, Object value, int seq) {
        this(key, value);
        this.seq = seq;
    }

    public KeyValue(String key, Object value, Object[] extend, int seq) {
        this(key, value, seq);
        this.extend = extend;
    }

    public String getKey() { return key; }

    public Object getValue() { return value; }
}
