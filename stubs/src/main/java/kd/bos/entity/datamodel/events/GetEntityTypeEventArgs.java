// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

/** Lets a plug-in replace the entity type the form's model is built on. */
public class GetEntityTypeEventArgs {
    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() { return originalEntityType; }

    public MainEntityType getNewEntityType() { return newEntityType; }

    public void setNewEntityType(MainEntityType newEntityType) { this.newEntityType = newEntityType; }
}
