/*
 * Export-side event arguments for beforeQueryRefBd, handing the extension parameters, custom
 * parameters, entity and field ids, base data name, filters and selected fields unchanged to the
 * shared base class.
 */
package kd.hr.expt.common.plugin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.plugin.BaseBeforeQueryRefBdEventArgs;

/**
 * 引出时查询基础资料前事件参数
 */
public class BeforeQueryRefBdEventArgs extends BaseBeforeQueryRefBdEventArgs {

    private static final long serialVersionUID = 1L;

    public BeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams, String entityId,
                                     String fieldId, String baseDataName, QFilter[] filters, Set<String> selectFields) {
        super(extParams, customParams, entityId, fieldId, baseDataName, filters, selectFields);
    }
}
