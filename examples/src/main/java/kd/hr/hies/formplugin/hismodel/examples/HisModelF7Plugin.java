package kd.hr.hies.formplugin.hismodel.examples;

import kd.hr.hies.formplugin.hismodel.common.HisModelBeforeQueryRefBdEventArgs;
import kd.hr.hies.formplugin.hismodel.common.HisModelBusinessF7DataStrategy;
import kd.hr.hies.formplugin.hismodel.common.HisModelF7DataStrategy;
import kd.hr.hies.formplugin.hismodel.common.HisModelVersionF7DataStrategy;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/**
 * An import plug-in of a bill whose base-data fields point at history-model data, as its maker would write it:
 * beforeQueryRefBd hands the query to the version strategy for the version field ("jobversion") and to the business
 * strategy for the others, with the bill's effective-date field "bsed", and takes the filters back.
 */
public class HisModelF7Plugin implements HRImportPlugin, HREntryImportPlugin {
    public static final String BSED = "bsed", VERSION_FIELD = "jobversion";

    /** What the last strategy's deal() returned. */
    private boolean lastResult;

    /** A bill import (004) or a call that is not an import (importInvoke false). */
    @Override
    public void beforeQueryRefBd(kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs e) {
        HisModelBeforeQueryRefBdEventArgs args = new HisModelBeforeQueryRefBdEventArgs(e.getExtParams());
        args.setEntityId(e.getEntityId());
        args.setFieldId(e.getFieldId());
        args.setBaseDataName(e.getBaseDataName());
        args.setFilters(e.getFilters());
        args.setBillDataList(e.getBillDataList());
        args.setSourceCondition(e.getSourceCondition());
        args.setImportInvoke(e.isImportInvoke());
        deal(args, false);
        e.setFilters(args.getFilters());
    }

    /** An entry import (005): the effective date is the one on the bill's page. */
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs e) {
        HisModelBeforeQueryRefBdEventArgs args = new HisModelBeforeQueryRefBdEventArgs(e.getExtParams());
        args.setEntityId(e.getEntityId());
        args.setFieldId(e.getFieldId());
        args.setBaseDataName(e.getBaseDataName());
        args.setFilters(e.getFilters());
        args.setDataModel(e.getDataModel());
        args.setImportInvoke(e.isImportInvoke());
        deal(args, true);
        e.setFilters(args.getFilters());
    }

    private void deal(HisModelBeforeQueryRefBdEventArgs args, boolean entryImport) {
        HisModelF7DataStrategy strategy = VERSION_FIELD.equals(args.getFieldId())
            ? new HisModelVersionF7DataStrategy(args, BSED, true, entryImport, null)
            : new HisModelBusinessF7DataStrategy(args, BSED, true, entryImport, null);
        lastResult = strategy.deal();
    }

    public boolean getLastResult() {
        return lastResult;
    }
}
