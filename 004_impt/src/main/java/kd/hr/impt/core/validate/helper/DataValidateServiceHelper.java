package kd.hr.impt.core.validate.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.OrgProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportLog;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据校验服务：行错误日志、基础资料过滤条件、数据规则
 */
public final class DataValidateServiceHelper {

    /**
     * Row error texts by code. The first argument of a cell error is the cell's column (the row
     * number is appended to make its address), for codes 14 and 17 the first two are.
     */
    private static final Map<Integer, String> ROW_ERRORS = new HashMap<>(32);

    static {
        ROW_ERRORS.put(0, "单元格%1$s“%2$s”：必录项不能为空。");
        ROW_ERRORS.put(1, "单元格%1$s：%2$s");
        ROW_ERRORS.put(2, "单元格%1$s“%2$s”：“%3$s”不是正确的邮箱格式。");
        ROW_ERRORS.put(3, "单元格%1$s“%2$s”：“%3$s”格式不正确。");
        ROW_ERRORS.put(5, "单元格%1$s“%2$s”：“%3$s”在系统中不存在、不可用或无权限。");
        ROW_ERRORS.put(6, "单元格%1$s“%2$s”：“%3$s”在系统中存在多条数据，无法确定。");
        ROW_ERRORS.put(7, "单元格%1$s“%2$s”：“%3$s”不在使用组织可用的范围内。");
        ROW_ERRORS.put(8, "系统中不存在与该行唯一值匹配的数据，无法更新。");
        ROW_ERRORS.put(9, "系统中存在多条与该行唯一值匹配的数据。");
        ROW_ERRORS.put(12, "单元格%1$s“%2$s”：已填写开始日期，结束日期不能为空。");
        ROW_ERRORS.put(13, "单元格%1$s“%2$s”：已填写结束日期，开始日期不能为空。");
        ROW_ERRORS.put(14, "单元格%1$s的开始日期不能晚于单元格%2$s的结束日期。");
        ROW_ERRORS.put(15, "单元格%1$s“%2$s”：已填写开始时间，结束时间不能为空。");
        ROW_ERRORS.put(16, "单元格%1$s“%2$s”：已填写结束时间，开始时间不能为空。");
        ROW_ERRORS.put(17, "单元格%1$s的开始时间不能晚于单元格%2$s的结束时间。");
        ROW_ERRORS.put(18, "系统中不存在与该行唯一值匹配的数据，无法删除。");
        ROW_ERRORS.put(19, "系统中存在多条与该行唯一值匹配的数据，无法删除。");
        ROW_ERRORS.put(20, "分录内码在系统中不存在。");
        ROW_ERRORS.put(21, "单元格%1$s“%2$s”：“%3$s”的长度须在%4$s之间。");
        ROW_ERRORS.put(22, "单元格%1$s“%2$s”：“%3$s”不是可选的值。");
        ROW_ERRORS.put(24, "单元格%1$s“%2$s”：“%3$s”不在数据规则允许的范围内。");
        ROW_ERRORS.put(26, "单元格%1$s“%2$s”：不能修改已有数据的主业务组织（“%3$s”）。");
    }

    private static final String PERMISSION_ADD = "add";
    private static final String PERMISSION_MODIFY = "modify";
    private static final String PERMISSION_DELETE = "delete";

    private DataValidateServiceHelper() {
    }

    /**
     * Writes the text of error errType on the rows startIndex to endIndex of the bill. rowIndex is
     * the row of the cell named by the first argument.
     */
    public static void writeRowErrorLog(int errType, ImportLog importLog, String sheetName, int startIndex, int endIndex,
                                        int rowIndex, Object... msgArgs) {
        String text = ROW_ERRORS.get(errType);
        String msg;
        if (text == null) {
            msg = ResManager.loadKDString("第%s类数据错误。", "DataValidateServiceHelper_99", "hrmp-hies-import")
                    .replace("%s", String.valueOf(errType));
        } else {
            Object[] args = msgArgs == null ? new Object[0] : msgArgs.clone();
            int cells = errType == 14 || errType == 17 ? 2 : 1;
            for (int i = 0; i < Math.min(cells, args.length); i++) {
                args[i] = StringUtils.defaultString(args[i] == null ? null : String.valueOf(args[i])) + rowIndex;
            }
            msg = String.format(ResManager.loadKDString(text, "DataValidateServiceHelper_" + errType, "hrmp-hies-import"), args);
        }
        importLog.writeRowLog(sheetName, startIndex, endIndex, msg);
    }

    /**
     * The current user's data rule on the entity for the permission item, in the entity's app when
     * appId is null; null when no rule restricts the user.
     */
    public static QFilter getDataRule(String entityNumber, String permItemId, String appId) {
        String bizAppId = appId == null ? getBizAppId(entityNumber) : appId;
        return kd.bos.svc.util.permission.datarule.DataRulePermissionUtil.getDataRule(
                RequestContext.get().getCurrUserId(), bizAppId, entityNumber);
    }

    /**
     * The filter of the entity's main org to the orgs where the current user may view it; null when
     * the entity has no main org or the user may view all orgs.
     */
    public static QFilter getPermMainBUQFilter(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String mainOrg = entityType == null ? null : entityType.getMainOrg();
        if (StringUtils.isBlank(mainOrg)) {
            return null;
        }
        HasPermOrgResult orgs = ImportServiceHelper.getEntityHasPermOrg(entityNumber, getBizAppId(entityNumber));
        return orgs.hasAllOrgPerm() ? null : new QFilter(mainOrg, "in", orgs.getHasPermOrgs());
    }

    /**
     * The id of the business app the entity belongs to, null when it has none.
     */
    public static String getBizAppId(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String appNumber = entityType == null ? null : entityType.getAppId();
        return StringUtils.isBlank(appNumber) ? null : AppMetadataCache.getAppInfo(appNumber).getId();
    }

    /**
     * The current user's data rule on the basedata field propKey of the entity for the permission
     * item, null when there is none.
     */
    public static QFilter getDataRuleForBdProp(String entityNumber, String appId, String propKey, String permItemId) {
        return PermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), appId, entityNumber,
                propKey, permItemId);
    }

    /**
     * The header column key of a basedata field for its format: "dept" with "number" mapped to
     * "number" gives "dept.number"; a non-name property (the primary key) gives "dept.id";
     * "number_name" keeps "dept".
     */
    public static String getFieldKey(String fieldKey, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        if ("number_name".equalsIgnoreCase(baseDataFormat)) {
            return fieldKey;
        }
        Object val = bdFieldMainPropName.get(baseDataFormat);
        String suffix = val instanceof String ? (String) val : val != null ? "id" : baseDataFormat;
        return fieldKey + "." + suffix;
    }

    /**
     * The permission column of the data rule scripts for an import op type.
     */
    public static String getPermissionStatus(String opType) {
        if ("new".equalsIgnoreCase(opType)) {
            return PERMISSION_ADD;
        }
        return "delete".equalsIgnoreCase(opType) ? PERMISSION_DELETE : PERMISSION_MODIFY;
    }

    /**
     * The range of a controlled basedata entity that the org may use.
     */
    public static QFilter getBaseDataQFilter(String baseDataEntityNum, long useOrgId) {
        return (QFilter) DispatchServiceHelper.invokeBOSService("bos", "IBaseDataService", "getBaseDataFilter",
                new Object[]{baseDataEntityNum, useOrgId});
    }

    /**
     * The filter of the records a basedata field of the entity offers in a template: current,
     * enabled (unless disabled data is allowed) and audited records; for an org field only the
     * orgs the user has permission on; and the user's data rule on the field.
     */
    public static QFilter getF7BdQFilter(String entityNumber, String appId, IDataEntityProperty prop, HasPermOrgResult hasPermOrg,
                                         Map<String, Object> bdMainProp, boolean useDisableData) {
        String baseEntityId = ((IBasedataField) prop).getBaseEntityId();
        QFilter filter = new QFilter("1", "=", 1);
        ImportServiceHelper.getDefaultQFilter(baseEntityId, useDisableData).forEach(filter::and);
        if (prop instanceof OrgProp && hasPermOrg != null && !hasPermOrg.hasAllOrgPerm()) {
            filter.and(ImportServiceHelper.getMainOrgQfilter(hasPermOrg));
        }
        QFilter dataRule = getDataRuleForBdProp(entityNumber, appId, prop.getName(), "47150e89000000ac");
        if (dataRule != null) {
            filter.and(dataRule);
        }
        return filter;
    }
}
