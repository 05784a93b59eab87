/*
 * Carries the result of a referenced basedata query to a plugin, which may replace the array
 * through setDatas. The caller then reads getDatas back, so the returned array may be a different
 * one, or null if a plugin sets null. importInvoke is not a constructor argument, so it stays
 * false unless the caller sets it. customParams stays null because only extParams is passed up.
 */
package kd.hr.hies.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 查询F7基础资料后事件参数基类（引入、引出共用）。插件可替换查询结果，调用方在事件后读回 getDatas()。
 */
public class BaseAfterQueryRefBdEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = -4416120917230551862L;

    /**
     * 基础资料实体标识
     */
    private String baseDataName;

    private DynamicObject[] datas;

    /**
     * 是否由引入数据校验发起
     */
    private boolean importInvoke;

    public BaseAfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        super(extParams);
        this.baseDataName = baseDataName;
        this.datas = datas;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }

    public boolean isImportInvoke() {
        return importInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        this.importInvoke = importInvoke;
    }
}
