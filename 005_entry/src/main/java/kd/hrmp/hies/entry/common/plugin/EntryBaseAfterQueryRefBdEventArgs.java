/*
 * Event arguments passed after the entry's referenced base data has been queried in a batch. They
 * carry the base-data name and the loaded objects. An instance can be built from an import context
 * or an export starter.
 */
package kd.hrmp.hies.entry.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hies.entry.core.init.EntryExpStarter;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 分录批量查询主数据结束事件参数
 */
public class EntryBaseAfterQueryRefBdEventArgs extends EntryAbstractEventArgs{

    private static final long serialVersionUID = -6724454663567884896L;

    /**
     * Set by the code that raises the event; the constructors leave it and datas null.
     */
    private String baseDataName;

    private DynamicObject[] datas;

    public EntryBaseAfterQueryRefBdEventArgs(String extParams){
        super(extParams);
    }

    /**
     * Reads the extension parameter from the "extParam" key of the ext options and the entity id
     * from getMainFormId. It calls getFormView().getModel(), so the context must already hold a
     * form view.
     */
    public EntryBaseAfterQueryRefBdEventArgs(EntryImportContext importContext){
        super((String) importContext.getExtOption().get("extParam"), importContext.getCustomParams(), importContext.getMainFormId(), importContext.getEntryKey(), importContext.getFormView(), importContext.getFormView().getModel(), importContext.getTplType());

    }

    /**
     * Same as the import constructor, but the entity id comes from getEntityId on the export
     * starter; it also needs a non-null form view.
     */
    public EntryBaseAfterQueryRefBdEventArgs(EntryExpStarter expStarter) {
        super((String) expStarter.getExtOption().get("extParam"), expStarter.getCustomParams(), expStarter.getEntityId(), expStarter.getEntryKey(), expStarter.getFormView(), expStarter.getFormView().getModel(), expStarter.getTplType());
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
