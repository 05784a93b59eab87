// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** A control holding others; addControls records control metadata sent to the page at run time. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> addedControls = new ArrayList<>();

    public List<Control> getItems() { return items; }

    public void addControls(List<Map<String, Object>> controls) {
        addedControls.addAll(controls);
    }

    public void deleteControls(String... keys) {
        for (String k : keys) {
            items.removeIf(c -> k.equals(c.getKey()));
            addedControls.removeIf(m -> k.equals(m.get("key")));
        }
    }
}
