/*
 * Adjusts the query filters of a version-type reference field. During an import call, an entry
 * import adds an effective-date filter for the date read from the data model. A non-entry import
 * replaces the first filter with one built from the bill data, source conditions and field
 * mapping. After that, on every path, each "iscurrentversion" condition (top level or nested) gets
 * the value '0', so the query is not limited to the current version. A filter on datastatus for
 * available statuses is then ANDed onto the first filter, and the array is written back to args.
 */
package kd.hr.hies.formplugin.hismodel.common;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hies.formplugin.hismodel.util.HisModelComUtil;
import kd.hr.impt.common.dto.ImportBillData;

import org.apache.commons.collections4.SetUtils;

public class HisModelVersionF7DataStrategy extends HisModelF7DataStrategy {
    private static final Log LOGGER = LogFactory.getLog(HisModelVersionF7DataStrategy.class);
    private HisModelBeforeQueryRefBdEventArgs args;
    private String bsedField;
    private boolean isImport;
    private boolean isEntryImport;
    private Map<String, String> fieldMappingEntry;

    public HisModelVersionF7DataStrategy(HisModelBeforeQueryRefBdEventArgs args, String bsedField,
                                         boolean isImport, boolean isEntryImport, Map<String, String> fieldMappingEntry) {
        this.args = args;
        this.bsedField = bsedField;
        this.isImport = isImport;
        this.isEntryImport = isEntryImport;
        this.fieldMappingEntry = fieldMappingEntry;
    }
    @Override
    public boolean deal() {
        LOGGER.info("版本F7");
        QFilter[] qFilters = args.getFilters();
        // 导入时开启生效日期
        if (isImport) {
            // Both the isImport flag and an import-triggered call are needed before any
            // effective-date filter is added.
            if (args.isImportInvoke()) {// 当前调用是否为导入操作调用
                List<ImportBillData> billDataList = args.getBillDataList();
                List<Map<String, Object>> sourceCondition = args.getSourceCondition();
                if (isEntryImport) {//分录导入
                    // The effective date comes from the bsedField value in the data model; the
                    // helper gets qFilters[0] and nothing is assigned back.
                    Date effDate = HisModelComUtil.getEffDate(args.getDataModel(), bsedField);
                    HisModelComUtil.addDateFilter(SetUtils.hashSet(effDate), qFilters[0]);
                } else {
                    String entityId = args.getEntityId();
                    String fieldId = args.getFieldId();
                    // 构建过滤条件 匹配生效日期 进行过滤
                    QFilter qFilter = HisModelComUtil.buildBasicQFilter(entityId, fieldId, bsedField, billDataList, sourceCondition, fieldMappingEntry);
                    // A null result keeps the original first filter.
                    if (qFilter != null) {
                        qFilters[0] = qFilter;
                    }
                }
            }
        }

        // 查询时不限定当前版本
        for (QFilter filter : qFilters) {
            // 当前版本过滤条件的值置为0
            if ("iscurrentversion".equals(filter.getProperty())) {
                filter.__setValue('0');
            }
            // 嵌套过滤条件中的当前版本过滤条件同样置为0
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter nestedFilter = nest.getFilter();
                if ("iscurrentversion".equals(nestedFilter.getProperty())) {
                    nestedFilter.__setValue('0');
                }
            }
        }
        // 增加过滤条件  查询条件为生效的数据
        QFilter dataStatusFilter = new QFilter("datastatus", "in", EnumHisDataVersionStatus.availableStatus());
        // Indexes the array directly, so at least one filter must be present.
        qFilters[0].and(dataStatusFilter);
        args.setFilters(qFilters);
        // Returns true on every path, unlike the business strategy, which returns false.
        return true;
    }
}
