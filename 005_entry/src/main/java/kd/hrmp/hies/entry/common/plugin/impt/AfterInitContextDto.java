/*
 * Hands the import context to the plug-in engine for the after-init-context event; the context is
 * kept in a transient field, so it is dropped when the object is serialized.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 *
 * @Description  引入上下文初始化后事件的传递对象，引擎据此为每个插件生成AfterInitContextArgs
 *
 */
public class AfterInitContextDto extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 2364958317760327145L;

    private final transient EntryImportContext importContext;

    public AfterInitContextDto(EntryImportContext importContext) {
        super(importContext);
        this.importContext = importContext;
    }

    public EntryImportContext getImportContext() {
        return importContext;
    }
}
