package kd.hr.hies.business;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

/**
 * 模板适用范围：当前用户可使用的模板（hies_diaetplconf）。
 * 分配策略 allocationpolicy 为 "0" 的模板所有人可用，其余模板只对分配的使用人 applyuser 可用。
 */
public final class TemplateApplyScopeServiceHelper {

    private TemplateApplyScopeServiceHelper() {
    }

    /**
     * 当前用户可用模板的过滤条件（作用于 hies_diaetplconf）
     */
    public static QFilter getCurrentUserTemplate() {
        long userId = RequestContext.get().getCurrUserId();
        QFilter scope = new QFilter("allocationpolicy", "=", "0");
        scope.or(new QFilter("applyuser.fbasedataid.id", "=", userId));
        // Wrapped so that a caller's and(...) applies to the whole scope, not to its last part.
        return new QFilter("1", "=", 1).and(scope);
    }

    /**
     * 同上，但不含整单（source 为 "full"）模板
     */
    public static QFilter getCurrentUserTemplateExFullTpl() {
        QFilter filter = new QFilter("source", "!=", "full");
        return filter.and(getCurrentUserTemplate());
    }
}
