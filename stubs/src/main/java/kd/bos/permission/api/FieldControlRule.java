// Part of the stand-in for the host platform (not the real host).
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** Field rights of one org: the fields the user may not export. */
public class FieldControlRule implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Set<String> canNotExportFields = new HashSet<>();

    public FieldControlRule(Set<String> canNotExportFields) {
        this.canNotExportFields.addAll(canNotExportFields);
    }

    public Set<String> getCanNotExportFields() {
        return canNotExportFields;
    }
}
