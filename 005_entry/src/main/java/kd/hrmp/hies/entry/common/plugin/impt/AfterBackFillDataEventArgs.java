/*
 * Event argument for the point after validated rows are written into the entry; it adds no fields,
 * so plug-ins read everything through the import context handed to the base class.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * @Description  数据回填后事件参数，通过getDataModel()/getFormView()访问已回填的分录
 *
 */
@SdkPublic(scriptName = "数据回填后事件参数")
public class AfterBackFillDataEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 5531186927372451170L;

    public AfterBackFillDataEventArgs(EntryImportContext importContext) {
        super(importContext);
    }
}
