// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An item of an entity's design metadata: a field or an entry. */
public class EntityItem<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
