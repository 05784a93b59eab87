/*
 * Finds an entity's whole-bill template, the one whose source is full, of a given template type in
 * hies_diaetplconf.
 */
package kd.hr.hies.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 模板服务
 */
public final class TemplateServiceHelper {

    private TemplateServiceHelper() {
    }

    /**
     * 实体的整单模板（source 为 "full"）
     *
     * @param entityNumber 实体标识
     * @param importType   引入类型，为空时不限
     * @param tmplType     模板类型（IMPT/EXPT）
     * @return 模板，没有时为 null
     */
    public static DynamicObject getFullTemplate(String entityNumber, String importType, String tmplType) {
        QFilter filter = new QFilter("entity.number", "=", entityNumber);
        filter.and(new QFilter("source", "=", "full"));
        filter.and(new QFilter("tmpltype", "=", tmplType));
        // A blank importType adds no condition, so templates of every import type qualify.
        if (StringUtils.isNotBlank(importType)) {
            filter.and(new QFilter("importtype", "=", importType));
        }
        DynamicObject[] tpls = BusinessDataServiceHelper.load("hies_diaetplconf", "id,number,name,entity,tmpltype,source",
                new QFilter[]{filter});
        // With several matches, the query sets no order, so which record comes first is left to
        // the load.
        return tpls.length == 0 ? null : tpls[0];
    }
}
