/*
 * Event arguments for beforeShowConfirmMessage: a mutable holder whose tips, entity name, target
 * form id and extension parameter plugins may change before the confirm message is shown.
 */
package kd.hr.expt.common.plugin;

import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 显示引出确认信息前事件参数：tips 为提示格式（%s 为实体名称），entityNameDesc 为实体名称，
 * formId 为引出对象（查看器场景可改为其它实体）
 */
public class BeforeShowConfirmMessageEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private String tips;

    private String entityNameDesc;

    private String formId;

    /**
     * Its own field, apart from the extension parameters given to the base constructor; it starts
     * null and changes only through setExtParam.
     */
    private String extParam;

    public BeforeShowConfirmMessageEventArgs(String extParams) {
        super(extParams);
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getEntityNameDesc() {
        return entityNameDesc;
    }

    public void setEntityNameDesc(String entityNameDesc) {
        this.entityNameDesc = entityNameDesc;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * 传给引出任务的扩展参数
     */
    public String getExtParam() {
        return extParam;
    }

    public void setExtParam(String extParam) {
        this.extParam = extParam;
    }
}
