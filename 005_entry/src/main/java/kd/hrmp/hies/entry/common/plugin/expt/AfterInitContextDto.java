/*
 * Wraps the export starter for the after-init-context dispatch, which copies the file name, sheet
 * set and F7 config out of it and writes them back after each plugin.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.hrmp.hies.entry.core.init.EntryExpStarter;

/**
 * @description 初始化上下文后事件参数传递对象
 */
public class AfterInitContextDto extends EntryExportBaseEventArgs {

    private static final long serialVersionUID = -7295792977324978197L;

    /**
     * The base class only receives values read from the starter, not the starter itself.
     */
    private EntryExpStarter context;

    /**
     * 构造方法
     *
     * @param context 初始化参数,必传
     */
    public AfterInitContextDto(EntryExpStarter context) {
        super(context);
        this.context = context;
    }

    /**
     * 获取初始化上下文
     *
     * @return
     */
    public EntryExpStarter getContext() {
        return context;
    }

    /**
     * 设置初始化上下文
     */
    public void setContext(EntryExpStarter context) {
        this.context = context;
    }
}
