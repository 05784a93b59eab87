// Part of the stand-in for the host platform (not the real host).
package kd.bos.designer.query;

import kd.bos.entity.MainEntityType;

/** What a field tree of an entity is built from. */
public class QueryEntityTreeBuildParameter {
    private final MainEntityType entityType;
    private boolean includePKField = true;

    public QueryEntityTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
