// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

/** A query entity: the fields of a main entity joined with others. */
public class QueryEntityType extends MainEntityType {
    private String mainEntityName;
    private final List<String> joinEntityNames = new ArrayList<>();

    public QueryEntityType(String name) {
        super(name);
    }

    public void setMainEntityName(String mainEntityName) {
        this.mainEntityName = mainEntityName;
    }

    public List<String> getJoinEntityNames() {
        return joinEntityNames;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityName == null ? this : EntityMetadataCache.getDataEntityType(mainEntityName);
    }

    public List<MainEntityType> getAllJoinEntityType() {
        List<MainEntityType> l = new ArrayList<>();
        joinEntityNames.forEach(n -> l.add(EntityMetadataCache.getDataEntityType(n)));
        return l;
    }
}
