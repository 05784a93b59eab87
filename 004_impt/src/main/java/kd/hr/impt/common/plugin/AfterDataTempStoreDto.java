package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportContext;

/**
 * Carries the temporarily stored data sets to the engine for afterDataTempStore; each plug-in
 * gets copies of them.
 */
public class AfterDataTempStoreDto extends AbstractEventArgs {

    private static final long serialVersionUID = 2407713938418702370L;

    private final transient ImportContext importContext;

    private final transient Map<String, DataSet> datas;

    public AfterDataTempStoreDto(ImportContext importContext, Map<String, DataSet> datas) {
        this.importContext = importContext;
        this.datas = datas;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public Map<String, DataSet> getDatas() {
        return datas;
    }
}
