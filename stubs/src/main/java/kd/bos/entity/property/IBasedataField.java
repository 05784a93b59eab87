// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;

public interface IBasedataField extends IDataEntityProperty {
    String getBaseEntityId();

    BasedataEntityType getComplexType();

    String getOrgProp();
}
