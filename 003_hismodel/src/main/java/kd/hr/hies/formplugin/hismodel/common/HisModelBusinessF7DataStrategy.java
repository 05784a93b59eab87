/*
 * Narrows the query filters of a business-type reference field, and only when the referenced base
 * data is under base data control. During an import call, an entry import adds a data-control date
 * filter for the effective date read from the data model. A non-entry import replaces the first
 * filter with one built from the bill data and source conditions. Outside import, only
 * master-version rows are allowed. The filters are written back to args in every controlled case.
 */
package kd.hr.hies.formplugin.hismodel.common;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hies.formplugin.hismodel.util.HisModelComUtil;
import kd.hr.impt.common.dto.ImportBillData;

import org.apache.commons.collections4.SetUtils;

public class HisModelBusinessF7DataStrategy extends HisModelF7DataStrategy {
    private static final Log LOGGER = LogFactory.getLog(HisModelBusinessF7DataStrategy.class);
    private HisModelBeforeQueryRefBdEventArgs args;
    private String bsedField;
    private boolean isImport;
    private boolean isEntryImport;
    private Map<String, String> fieldMappingEntry;

    public HisModelBusinessF7DataStrategy(HisModelBeforeQueryRefBdEventArgs args, String bsedField,
                                          boolean isImport, boolean isEntryImport, Map<String, String> fieldMappingEntry) {
        this.args = args;
        this.bsedField = bsedField;
        this.isImport = isImport;
        this.isEntryImport = isEntryImport;
        this.fieldMappingEntry = fieldMappingEntry;
    }

    @Override
    public boolean deal() {
        LOGGER.info("业务F7");
        // 查询过滤字段处理
        QFilter[] qFilters = args.getFilters();
        String baseDataName = args.getBaseDataName();

        // 是否受基础数据管控
        boolean isBaseDataCtrl = Boolean.TRUE.equals(BaseDataServiceHelper.checkBaseDataCtrl(baseDataName));
        if (isBaseDataCtrl) {
            if (args.isImportInvoke()) {// 当前调用是否为导入操作调用
                List<ImportBillData> billDataList = args.getBillDataList();
                List<Map<String, Object>> sourceCondition = args.getSourceCondition();
                if (isEntryImport) {//分录导入
                    Date effDate = HisModelComUtil.getEffDate(args.getDataModel(), bsedField);
                    // The helper gets qFilters[0] itself and nothing is assigned back, so the date
                    // condition is applied through that filter object.
                    HisModelComUtil.addDataCtrlDateFilter(SetUtils.hashSet(effDate), qFilters[0]);
                } else {
                    String entityId = args.getEntityId();
                    String fieldId = args.getFieldId();
                    // 构建过滤条件 匹配生效日期 进行过滤
                    QFilter qFilter = HisModelComUtil.buildDataCtrlBasicQFilter(entityId, fieldId, bsedField, billDataList, sourceCondition, fieldMappingEntry);
                    // When the builder returns null, the original first filter is kept.
                    if (qFilter != null) {
                        qFilters[0] = qFilter;
                    }
                }
            } else {
                // Compares id with masterid, so only rows that are their own master version match.
                QFilter isMasterFilter = new QFilter("id", "=", "masterid", true);
                // 使用主版本
                qFilters[0].and(isMasterFilter);
            }
            args.setFilters(qFilters);
        }
        // Returns false whether or not the filters were changed.
        return false;
    }


}
