/*
 * Common base for the entry-import event argument classes. Each of its three constructors
 * delegates to EntryAbstractEventArgs. They take either the raw extension parameters alone, every
 * field spelled out, or an import context from which each field is read.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 *
 * @Description  事件参数基类
 *
 */
public class EntryImportBaseEventArgs extends EntryAbstractEventArgs {
    private static final long serialVersionUID = 4100151476462184730L;

    public EntryImportBaseEventArgs(String extParams){super(extParams);}

    public EntryImportBaseEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams,
                                    String entityId, String entryKey, IFormView formView, IDataModel dataModel, String tplType) {
        super(extParams, customParams, entityId, entryKey, formView, dataModel, tplType);
    }

    public EntryImportBaseEventArgs(EntryImportContext context) {
        // The extension parameter is the "extParam" value of the context's ext options, cast to
        // String, so a non-String value throws ClassCastException. The entity id is the context's
        // main form id. The ext options map and the form view must be non-null, because both are
        // dereferenced here.
        super((String) context.getExtOption().get("extParam"),context.getCustomParams(),context.getMainFormId(),context.getEntryKey(),
                context.getFormView(),context.getFormView().getModel(),context.getTplType());
    }
}
