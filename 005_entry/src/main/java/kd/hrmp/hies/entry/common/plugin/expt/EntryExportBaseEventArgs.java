/*
 * Base for the export event arguments that unpacks an export starter into the fields of the shared
 * abstract event arguments.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.hrmp.hies.entry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.entry.core.init.EntryExpStarter;

/**
 * @description 入职导出事件参数基类
 */
public class EntryExportBaseEventArgs extends EntryAbstractEventArgs {

    private static final long serialVersionUID = 6052546085098428707L;

    /**
     * 构造方法
     *
     * @param context 上下文参数
     */
    public EntryExportBaseEventArgs(EntryExpStarter context) {
        // The starter must have a form view, since its model is read here; the ext option entry
        // extParam must be a String or absent.
        super((String) context.getExtOption().get("extParam"),
                context.getCustomParams(),
                context.getEntityId(),
                context.getEntryKey(),
                context.getFormView(),
                context.getFormView().getModel(),
                context.getTplType());
    }
}
