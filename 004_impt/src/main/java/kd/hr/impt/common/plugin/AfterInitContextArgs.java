/*
 * Exposes import context settings to afterInitContext handlers so that plugins can change them.
 * For each plugin, HRImpPluginEngine builds a new instance from the ImportContext and its ext
 * options, calls the plugin, then copies every field back. Whatever a plugin leaves in a field,
 * null included, therefore becomes the context value that the next plugin and the rest of the
 * import see.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 初始化上下文后事件参数
 */
@SdkPublic(scriptName = "初始化上下文后事件参数")
@ExcludeFromJacocoGeneratedReport
public class AfterInitContextArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -7553277075949870043L;

    /**
     * 多实体唯一值校验字段集合
     */
    private Map<String, String> entityIdToUniqueValMap;


    /**
     * 多实体需要一次数据库事务完成的实体标识
     */
    private List<String> multiEntityDbTranSeq;

    /**
     * 排除一次数据库事务完成的实体
     */
    private Set<String> excludeMultiEntityDbTran;

    /**
     * 是否禁用重复数据校验器，true表示禁用
     */
    private Boolean disableRepeatDataValidator;

    /**
     * Kept in the context ext options under the key "callopStandExpense" and cast to Integer when
     * read, so any other stored type throws ClassCastException.
     */
    private Integer callopStandExpense;

    /**
     * 提交操作标识
     */
    private String submitOP;

    public AfterInitContextArgs(ImportContext importContext) {
        super(importContext);
    }

    public List<String> getMultiEntityDbTranSeq() {
        return multiEntityDbTranSeq;
    }

    public void setMultiEntityDbTranSeq(List<String> multiEntityDbTranSeq) {
        this.multiEntityDbTranSeq = multiEntityDbTranSeq;
    }

    public Set<String> getExcludeMultiEntityDbTran() {
        return excludeMultiEntityDbTran;
    }

    public void setExcludeMultiEntityDbTran(Set<String> excludeMultiEntityDbTran) {
        this.excludeMultiEntityDbTran = excludeMultiEntityDbTran;
    }

    public Integer getCallopStandExpense() {
        return callopStandExpense;
    }

    public void setCallopStandExpense(Integer callopStandExpense) {
        this.callopStandExpense = callopStandExpense;
    }

    public Map<String, String> getEntityIdToUniqueValMap() {
        return entityIdToUniqueValMap;
    }

    public void setEntityIdToUniqueValMap(Map<String, String> entityIdToUniqueValMap) {
        this.entityIdToUniqueValMap = entityIdToUniqueValMap;
    }

    public String getSubmitOP() {
        return submitOP;
    }

    public void setSubmitOP(String submitOP) {
        this.submitOP = submitOP;
    }

    public Boolean getDisableRepeatDataValidator() {
        return disableRepeatDataValidator;
    }

    public void setDisableRepeatDataValidator(Boolean disableRepeatDataValidator) {
        this.disableRepeatDataValidator = disableRepeatDataValidator;
    }
}
