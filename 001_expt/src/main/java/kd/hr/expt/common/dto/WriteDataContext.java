/*
 * Base writing context for list and template exports: it fixes the running ExportStart at
 * construction, through which plugin events reach the task's user plugins, and holds the sheet
 * styles and field control rules.
 */
package kd.hr.expt.common.dto;

import kd.bos.permission.api.FieldControlRules;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hies.business.export.ExportSheetStyle;

/**
 * 写数据上下文
 */
public class WriteDataContext {

    private final ExportStart exportStart;

    /**
     * Null until setStyles is called.
     */
    private ExportSheetStyle styles;

    /**
     * Null until setFieldControlRules is called.
     */
    private FieldControlRules fieldControlRules;

    public WriteDataContext(ExportStart exportStart) {
        this.exportStart = exportStart;
    }

    public ExportStart getExportStart() {
        return exportStart;
    }

    public ExportSheetStyle getStyles() {
        return styles;
    }

    public void setStyles(ExportSheetStyle styles) {
        this.styles = styles;
    }

    public FieldControlRules getFieldControlRules() {
        return fieldControlRules;
    }

    public void setFieldControlRules(FieldControlRules fieldControlRules) {
        this.fieldControlRules = fieldControlRules;
    }
}
