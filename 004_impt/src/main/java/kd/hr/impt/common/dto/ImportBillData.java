package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One parsed bill of an import: its data (entity number → row JSON or JSON array of rows), where it
 * sits in the workbook, and what the validation decided (new, update or delete, and the id of the
 * record it updates). Equality is identity, because bills are kept in hash sets while their data
 * changes.
 */
public class ImportBillData {

    private JSONObject data;

    private String opType;

    private Object pkId;

    private int billIndex;

    private int startIndex;

    private int endIndex;

    private String mainEntityId;

    private String sheetName;

    /**
     * Resolved basedata values by field key: one JSON or a JSON array for multi-basedata fields.
     */
    private final Map<String, Object> baseDataJson = new HashMap<>();

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public void setMainEntityId(String mainEntityId) {
        this.mainEntityId = mainEntityId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public Object getBaseDataJson(String fieldKey) {
        return baseDataJson.get(fieldKey);
    }

    public void setBaseDataJson(String fieldKey, Object json) {
        baseDataJson.put(fieldKey, json);
    }
}
