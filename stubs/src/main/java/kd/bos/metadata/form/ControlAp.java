// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** A control of a form's design metadata; createControl() gives the metadata map a page receives. */
public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private int index;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** The control type: the declared one, else the class name without "Ap". */
    public String getType() {
        return type != null ? type : getClass().getSimpleName().replaceAll("Ap$", "");
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id == null ? key : id);
        m.put("key", key);
        m.put("type", getType());
        m.put("name", name == null ? "" : name.toString());
        return m;
    }

    protected Control newControl() {
        return new Control();
    }

    public Control buildRuntimeControl() {
        Control c = newControl();
        c.setKey(key);
        c.getMeta().putAll(createControl());
        return c;
    }
}
