/*
 * Holds the data-writing layout of one entity or entry: its names, main-entity and entry flags,
 * per-column field settings, and the layouts of its sub-entries. Through next these form a tree.
 * The collections are created once and handed out live, so callers fill them through the getters.
 */
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个实体（或分录）的数据写出格式。fields 按列顺序保存：列标识 → {"Prop","PropType","InputType",
 * "ColumnSeq"(列号),"imptattr"(引入模板)/"baseDataFormat"(引出模板)}；next 为下级分录。
 */
public class ExportDataWriterFormat {

    private String enityName;

    private String mainEntityName;

    private boolean mainEntity;

    private boolean entryentity;

    private List<F7BdWriteFormat> f7BdWriteFormats;

    /**
     * The LinkedHashMap keeps insertion order, which is the column order the class comment
     * describes.
     */
    private final Map<String, Map<String, Object>> fields = new LinkedHashMap<>();

    /**
     * Each element is the layout of a sub-entry and can have its own next list.
     */
    private final List<ExportDataWriterFormat> next = new ArrayList<>();

    public String getEnityName() {
        return enityName;
    }

    public void setEnityName(String enityName) {
        this.enityName = enityName;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public void setMainEntityName(String mainEntityName) {
        this.mainEntityName = mainEntityName;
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

    public void setF7BdWriteFormats(List<F7BdWriteFormat> f7BdWriteFormats) {
        this.f7BdWriteFormats = f7BdWriteFormats;
    }

    public Map<String, Map<String, Object>> getFields() {
        return fields;
    }

    public List<ExportDataWriterFormat> getNext() {
        return next;
    }
}
