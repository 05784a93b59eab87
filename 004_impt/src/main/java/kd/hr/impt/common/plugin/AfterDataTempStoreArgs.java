/*
 * Holds the data sets stored temporarily during an import, together with the import log, for
 * afterDataTempStore handlers. Values are fixed at construction and only getters are offered.
 * HRImpPluginEngine builds a new instance for each plugin, filled with its own copies of the data
 * sets.
 */
package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据临时存储后事件参数
 */
@SdkPublic(scriptName = "数据包临时存储后事件参数")
@ExcludeFromJacocoGeneratedReport
public class AfterDataTempStoreArgs extends ImportBaseEventArgs {
    private static final long serialVersionUID = -531156960410140639L;

    /**
     * 临时存储的数据集
     */
    private Map<String, DataSet> datas;

    /**
     * 日志对象
     */
    private ImportLog importLog;

    public AfterDataTempStoreArgs(ImportContext importContext, Map<String, DataSet> datas, ImportLog importLog) {
        super(importContext);
        this.datas = datas;
        this.importLog = importLog;
    }

    public Map<String, DataSet> getDatas() {
        return datas;
    }

    public ImportLog getImportLog() {
        return importLog;
    }
}
