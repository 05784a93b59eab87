// Part of the stand-in for the host platform (not the real host).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BusinessDataReader {
    private BusinessDataReader() {
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
        return BusinessDataServiceHelper.load(pks, type);
    }
}
