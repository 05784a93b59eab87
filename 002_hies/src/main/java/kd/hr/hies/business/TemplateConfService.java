/*
 * Loads one import or export template record from hies_diaetplconf by primary key, with a single
 * loadSingle call.
 */
package kd.hr.hies.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads import/export templates ("hies_diaetplconf").
 */
public class TemplateConfService {

    private static final String ENTITY_TPL = "hies_diaetplconf";

    public static DynamicObject load(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, ENTITY_TPL);
    }
}
