// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.metadata.dynamicobject;

/** The inner per-language rows of a multi-language field. */
public class DynamicLocaleProperty extends DynamicCollectionProperty {
}
