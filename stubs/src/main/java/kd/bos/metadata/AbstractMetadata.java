// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata;

/** Design-time metadata of a form or an entity, read from the number's metadata file. */
public abstract class AbstractMetadata {
    private String id;
    private String key;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
