// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** A reference type named after an entity; its properties are read from that entity when none are set. */
public class RefEntityType extends BasedataEntityType {
    private String entityTypeId;

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection own = super.getProperties();
        if (own.isEmpty() && entityTypeId != null && MetadataLoader.readFile(entityTypeId) != null) {
            return EntityMetadataCache.getDataEntityType(entityTypeId).getProperties();
        }
        return own;
    }
}
