// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.dao;

import kd.bos.entity.MetadataLoader;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * Design-time metadata. A number's id is the number itself (when it has a metadata file); the
 * form metadata lists a FieldAp per field (entries as EntryAp with their fields) and the form's
 * declared controls, the entity metadata its fields and entries as items.
 */
public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return MetadataLoader.readFile(number) == null ? null : number;
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        if (id == null || MetadataLoader.readFile(id) == null) {
            return null;
        }
        return category == MetaCategory.Entity ? EntityMetadata.build(id) : FormMetadata.build(id);
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }
}
