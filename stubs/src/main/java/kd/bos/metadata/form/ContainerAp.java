// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/** A control that holds others. */
public class ContainerAp<T> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Map<String, Object>> l = new ArrayList<>();
        items.forEach(i -> l.add(i.createControl()));
        m.put("items", l);
        return m;
    }

    @Override
    protected Control newControl() {
        return new Container();
    }

    @Override
    public Control buildRuntimeControl() {
        Container c = (Container) super.buildRuntimeControl();
        items.forEach(i -> c.getItems().add(i.buildRuntimeControl()));
        return c;
    }
}
