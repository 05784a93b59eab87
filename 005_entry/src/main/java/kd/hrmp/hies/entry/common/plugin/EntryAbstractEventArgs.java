/*
 * Base arguments for entry plugin events. They carry the main form's view and data model, the
 * entity id, the entry being processed and the template type, on top of the extension and custom
 * parameters held by AbstractEventArgs. Both the view and the model are excluded from Jackson and
 * fastjson serialization, so a serialized copy loses them. The one-argument constructor leaves all
 * five fields null until their setters are called.
 */
package kd.hrmp.hies.entry.common.plugin;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * Subclasses add the data for a single event.
 */
public abstract class EntryAbstractEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 4764997579254192936L;

    /**
     * 主页面view
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private IFormView formView;
    /**
     * 主页面IModel
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private IDataModel dataModel;

    /**
     * 实体ID
     */
    private String entityId;

    /**
     * 正在处理的分录
     */
    private String entryKey;

    /**
     * 是所有分录还是当前分录
     */
    private String tplType;


    public EntryAbstractEventArgs(String extParams){
        super(extParams);

    }

    /**
     * Passes extParams and customParams to AbstractEventArgs and stores the other arguments as
     * given, without null checks.
     */
    public EntryAbstractEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams, String entityId, String entryKey, IFormView formView, IDataModel dataModel, String tplType) {
        super(extParams, customParams);
        this.formView = formView;
        this.dataModel = dataModel;
        this.entityId = entityId;
        this.entryKey = entryKey;
        this.tplType = tplType;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public IDataModel getDataModel() {
        return dataModel;
    }

    public void setDataModel(IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getTplType() {
        return tplType;
    }

    public void setTplType(String tplType) {
        this.tplType = tplType;
    }
}
