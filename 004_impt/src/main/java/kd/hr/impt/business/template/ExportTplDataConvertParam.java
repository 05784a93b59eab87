/*
 * Carries the shared state of one template-based export: the records to export, the row writer and
 * sheet style helpers, the template record, field permission rules, the main organization and the
 * parent-data fill flag. It also holds position and parent-row details that are filled in later
 * through setters. The class only stores these values and never acts on them. Each getter returns
 * the stored reference itself, so changes made through a returned array or map alter this object's
 * state.
 */
package kd.hr.impt.business.template;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;

/**
 * 模板导出，填充数据对象
 *
 */
public class ExportTplDataConvertParam {
    /**
     * 当前行
     */
    private int currentIndex;

    /**
     * 所有需要导出数据
     */
    private DynamicObject[] datas;

    /**
     * excel数据行写出工具
     */
    private ExportDataWriterFormat dataWriterFormat;

    /**
     * excel sheet样式工具
     */
    private ExportSheetStyle styles;

    /**
     * 模板数据对象
     */
    private DynamicObject templateData;

    /**
     * 脱敏参数对象
     */
    private SensitiveArgs sensitiveArgs;

    /**
     * 字段权限控制规则
     */
    private FieldControlRules fieldControlRules;
    /**
     * 主组织
     */
    private String mainOrg;
    /**
     * 父数据是否回填
     */
    private boolean fillParentDta;
    /**
     * 父结构体数据
     */
    private Map<Integer, Map<String, Object>> parentRowData;

    /**
     * 已填充数据行
     */
    private Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap = new HashMap<>(16);
    /**
     * 父单据列数
     */
    private int parentBillColSize;

    public ExportTplDataConvertParam(DynamicObject[] datas, ExportDataWriterFormat dataWriterFormat,
                                     ExportSheetStyle styles, DynamicObject templateData,
                                     FieldControlRules fieldControlRules,
                                     String mainOrg, boolean fillParentDta) {
        this.datas = datas;
        this.dataWriterFormat = dataWriterFormat;
        this.styles = styles;
        this.templateData = templateData;
        this.fieldControlRules = fieldControlRules;
        this.mainOrg = mainOrg;
        this.fillParentDta = fillParentDta;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /**
     * Starts at 0 because the constructor leaves it unset, and nothing here advances it, so the
     * caller owns the position.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }

    public ExportDataWriterFormat getDataWriterFormat() {
        return dataWriterFormat;
    }

    public void setDataWriterFormat(ExportDataWriterFormat dataWriterFormat) {
        this.dataWriterFormat = dataWriterFormat;
    }

    public ExportSheetStyle getStyles() {
        return styles;
    }

    public void setStyles(ExportSheetStyle styles) {
        this.styles = styles;
    }

    public DynamicObject getTemplateData() {
        return templateData;
    }

    public void setTemplateData(DynamicObject templateData) {
        this.templateData = templateData;
    }

    public SensitiveArgs getSensitiveArgs() {
        return sensitiveArgs;
    }

    /**
     * Stays null unless set here, since the constructor takes no such argument.
     */
    public void setSensitiveArgs(SensitiveArgs sensitiveArgs) {
        this.sensitiveArgs = sensitiveArgs;
    }

    public FieldControlRules getFieldControlRules() {
        return fieldControlRules;
    }

    public void setFieldControlRules(FieldControlRules fieldControlRules) {
        this.fieldControlRules = fieldControlRules;
    }

    public boolean isFillParentDta() {
        return fillParentDta;
    }

    public void setFillParentDta(boolean fillParentDta) {
        this.fillParentDta = fillParentDta;
    }

    /**
     * Null until setParentRowData is called. The map has the same index-to-cell-description shape
     * as one element of ExportByTplDataWriter's dataRows.
     */
    public Map<Integer, Map<String, Object>> getParentRowData() {
        return parentRowData;
    }

    /**
     * The map is stored as given, so later edits by the caller show up here.
     */
    public void setParentRowData(Map<Integer, Map<String, Object>> parentRowData) {
        this.parentRowData = parentRowData;
    }

    /**
     * The outer Integer key maps to a row map of the same index-to-cell-description shape. Callers
     * add rows by changing this returned map directly.
     */
    public Map<Integer, Map<Integer, Map<String, Object>>> getExistRowDataMap() {
        return existRowDataMap;
    }

    /**
     * Replacing the map drops the rows gathered so far, and passing null makes later
     * getExistRowDataMap calls return null.
     */
    public void setExistRowDataMap(Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap) {
        this.existRowDataMap = existRowDataMap;
    }

    /**
     * Stays 0 until setParentBillColSize is called.
     */
    public int getParentBillColSize() {
        return parentBillColSize;
    }

    public void setParentBillColSize(int parentBillColSize) {
        this.parentBillColSize = parentBillColSize;
    }
}
