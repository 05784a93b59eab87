// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Runtime entity types by number, built once from the metadata files (see MetadataLoader). */
public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType t = TYPES.get(number);
        if (t == null) {
            t = MetadataLoader.buildEntityType(number);
            MainEntityType old = TYPES.putIfAbsent(number, t);
            if (old != null) {
                t = old;
            }
        }
        return t;
    }

    /**
     * The type of an entity restricted to some properties. Plain stand-in for the host's sub-type: it answers the whole
     * type (every property, so also the ones asked for).
     */
    public static DynamicObjectType getSubDataEntityType(String number, Collection<String> properties) {
        return getDataEntityType(number);
    }
}
