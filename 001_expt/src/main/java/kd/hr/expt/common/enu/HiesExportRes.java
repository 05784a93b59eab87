/*
 * Lists the resource keys for the export's localized texts, each passed with its default text to
 * ResManager.loadKDString.
 */
package kd.hr.expt.common.enu;

/**
 * 引出的多语言资源标识（项目 hrmp-hies-export）
 */
public enum HiesExportRes {
    ExportProgressHelper_1, ExportProgressHelper_2, ExportProgressHelper_3, ExportProgressHelper_4,
    ExportProgressHelper_5, ExportProgressHelper_6, ExportProgressHelper_7, ExportProgressHelper_9,
    HRExportPlugin_1, HRExportPlugin_2,
    HRExportProgressPlugin_2, HRExportProgressPlugin_3, HRExportProgressPlugin_4, HRExportProgressPlugin_5,
    HRExportProgressPlugin_9, HRExportProgressPlugin_10, HRExportProgressPlugin_11, HRExportProgressPlugin_12,
    HRExportProgressPlugin_13, HRExportProgressPlugin_15, HRExportProgressPlugin_16, HRExportProgressPlugin_17,
    ExportServiceImpl_0, ExportServiceImpl_1, ExportStart_0, ExportStart_1, ExportStart_2, ExportUtil_0,
    HRExportPwdPlugin_0, ExportTaskClick_0;

    /**
     * Returns the constant's own name, so ExportTaskClick_0 looks up the key ExportTaskClick_0;
     * renaming a constant changes which translation is found.
     */
    public String resId() {
        return name();
    }
}
