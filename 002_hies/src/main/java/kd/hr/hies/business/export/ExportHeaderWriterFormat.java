/*
 * Holds the template header layout of one entity or entry and, through next, a tree of its
 * sub-entries. The name, display name and starting column are fixed at construction. The rest is
 * filled by callers through setters and through the live collections the getters return. Once
 * fields are collected, ready puts them in template order across the whole tree.
 */
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一个实体（或分录）的模板表头格式：字段列、各字段属性、多列字段的列信息、F7数据页及下级分录
 */
public class ExportHeaderWriterFormat {

    /**
     * 主实体所在页的首个数据行（不含合并行），其他实体单独成页时为 5
     */
    private static final int MAIN_SHEET_DATA_ROW = 6;

    private final String enityName;

    private final String displayName;

    /**
     * Column where this entity's fields begin, fixed for the object's life.
     */
    private final int startColNumber;

    private String belongEntityName;

    private boolean mainEntity;

    private boolean entryentity;

    private int rowStartIndex;

    private boolean hasFieldimportdesc;

    /**
     * Starts at the main sheet's first data row, 6, until setDropDownStartIndex changes it.
     */
    private int dropDownStartIndex = MAIN_SHEET_DATA_ROW;

    /**
     * Field keys in column order. properties holds each field's settings under the same key,
     * keeping the order in which they were added.
     */
    private final List<String> fields = new ArrayList<>();

    private final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();

    /**
     * The three flex maps link a multi-column field to its column keys, header texts and
     * descriptions.
     */
    private final Map<String, List<String>> flexColumn = new HashMap<>();

    private final Map<String, List<String>> flexColumnDisplay = new HashMap<>();

    private final Map<String, List<String>> flexColumnDesc = new HashMap<>();

    private final List<F7BdWriteFormat> f7BdWriteFormats = new ArrayList<>();

    private final List<ExportHeaderWriterFormat> next = new ArrayList<>();

    public ExportHeaderWriterFormat(String entityName, String displayName, int startCol) {
        this.enityName = entityName;
        this.displayName = displayName;
        this.startColNumber = startCol;
    }

    /**
     * 按模板中字段的配置顺序排列字段（含下级分录），模板未列出的字段（如内码）排在前面
     */
    public ExportHeaderWriterFormat ready(Set<String> fieldKeys) {
        // Each field is ranked by its position in fieldKeys, as the set iterates; a field not in
        // the set ranks -1 and moves to the front. Example: fieldKeys a, b, c and fields c, id, a
        // sort to id, a, c. List.sort is stable, so unlisted fields keep their relative order.
        List<String> order = new ArrayList<>(fieldKeys);
        fields.sort(Comparator.comparingInt(order::indexOf));
        // Sub-entries are sorted against the same key set, so a field's rank comes from its place
        // among all the template's keys.
        next.forEach(sub -> sub.ready(fieldKeys));
        return this;
    }

    public String getEnityName() {
        return enityName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getStartColNumber() {
        return startColNumber;
    }

    public String getBelongEntityName() {
        return belongEntityName;
    }

    public void setBelongEntityName(String belongEntityName) {
        this.belongEntityName = belongEntityName;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(boolean mainEntity) {
        this.mainEntity = mainEntity;
    }

    public boolean isEntryentity() {
        return entryentity;
    }

    public void setEntryentity(boolean entryentity) {
        this.entryentity = entryentity;
    }

    public int getRowStartIndex() {
        return rowStartIndex;
    }

    public void setRowStartIndex(int rowStartIndex) {
        this.rowStartIndex = rowStartIndex;
    }

    public boolean isHasFieldimportdesc() {
        return hasFieldimportdesc;
    }

    public void setHasFieldimportdesc(boolean hasFieldimportdesc) {
        this.hasFieldimportdesc = hasFieldimportdesc;
    }

    public int getDropDownStartIndex() {
        return dropDownStartIndex;
    }

    public void setDropDownStartIndex(int dropDownStartIndex) {
        this.dropDownStartIndex = dropDownStartIndex;
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }

    public Map<String, List<String>> getFlexColumn() {
        return flexColumn;
    }

    public Map<String, List<String>> getFlexColumnDisplay() {
        return flexColumnDisplay;
    }

    public Map<String, List<String>> getFlexColumnDesc() {
        return flexColumnDesc;
    }

    public List<F7BdWriteFormat> getF7BdWriteFormats() {
        return f7BdWriteFormats;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }
}
