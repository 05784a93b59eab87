package kd.hr.hies.formplugin.hismodel.common;

import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;

/**
 * Event args before a history-model F7 base data query. An import plug-in's beforeQueryRefBd hands the queried
 * entity, field, base data, filters, import data and data source conditions to an F7 strategy; once the strategy has
 * rewritten them, the caller reads the filters back with getFilters(). The members match the entry import's args of
 * the same name.
 */
public class HisModelBeforeQueryRefBdEventArgs extends BeforeQueryRefBdEventArgs {

    private static final long serialVersionUID = 6184423513402370927L;

    public HisModelBeforeQueryRefBdEventArgs(String extParams) {
        super(extParams);
    }
}
