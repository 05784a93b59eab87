// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** An entry (grid) of an entity: a collection of rows of an EntryType. */
public class EntryProp extends DynamicCollectionProperty {
    private boolean entryMustInput;

    public EntryProp() {
    }

    public boolean isEntryMustInput() {
        return entryMustInput;
    }

    public void setEntryMustInput(boolean entryMustInput) {
        this.entryMustInput = entryMustInput;
    }
}
