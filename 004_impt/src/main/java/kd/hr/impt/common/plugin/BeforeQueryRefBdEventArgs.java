/*
 * Adds import-specific data to the base arguments used before a referenced base data (F7) query.
 * The base class receives the entity id, field id, base data name, filters and select fields at
 * construction. The import context, the bill data being processed and the source conditions are
 * set afterwards through setters, and each stays null until then. HRImpPluginEngine hands the
 * instance unchanged to each plugin's beforeQueryRefBd in list order.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.plugin.BaseBeforeQueryRefBdEventArgs;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.sdk.annotation.SdkPublic;

/**
 * F7查询基础资料前的事件参数
 */
@SdkPublic(scriptName = "查询F7基础资料前事件参数")
public class BeforeQueryRefBdEventArgs extends BaseBeforeQueryRefBdEventArgs {

    private static final long serialVersionUID = 4251641535779379084L;

    /**
     * 导入上下文
     */
    private ImptPluginContext context;
    /**
     * 当前查询业务数据列表集合
     */
    private List<ImportBillData> billDataList;

    /**
     * 查询条件
     */
    private List<Map<String, Object>> sourceCondition;

    /**
     * Forwards every argument to the base constructor. This class stores none of them itself.
     */
    public BeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String,Object> customParams, String entityId, String fieldId, String baseDataName,
                                     QFilter[] filters, Set<String> selectFields) {
        super(extParams, customParams, entityId, fieldId, baseDataName, filters, selectFields);
    }

    public List<ImportBillData> getBillDataList() {
        return billDataList;
    }

    public void setBillDataList(List<ImportBillData> billDataList) {
        this.billDataList = billDataList;
    }

    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public void setSourceCondition(List<Map<String, Object>> sourceCondition) {
        this.sourceCondition = sourceCondition;
    }

    public ImptPluginContext getContext() {
        return context;
    }

    public void setContext(ImptPluginContext context) {
        this.context = context;
    }
}
