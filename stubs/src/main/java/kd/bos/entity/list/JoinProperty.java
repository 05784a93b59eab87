// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A property a query entity takes from a joined entity. */
public class JoinProperty extends DynamicProperty {
}
