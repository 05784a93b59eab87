// Part of the stand-in for the host platform (not the real host).
package kd.bos.org.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Org functions: an org of bos_org takes on every business function. */
public class OrgService {
    public boolean checkOrgFunction(Long orgId, String orgFunction) {
        if (orgId == null || orgId == 0L) {
            return false;
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id", new QFilter[]{new QFilter("id", "=", orgId)});
        return orgs.length > 0;
    }
}
