/*
 * Hooks the end of import template validation and reads the header field info from the event
 * arguments.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import kd.hrmp.hies.entry.common.plugin.impt.AfterTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/**
 * 校验导入模板数据结束事件插件
 */
public class AfterTemplateValidatePlugin implements HREntryImportPlugin {
    @Override
    public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
        // 表头字段信息
        args.getEntryFields();
    }
}
