// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.plugin.args;

/** Carries the object whose sensitive fields a plug-in may mask. */
public class SensitiveArgs {
    private final Object source;

    public SensitiveArgs(Object source) {
        this.source = source;
    }
}
