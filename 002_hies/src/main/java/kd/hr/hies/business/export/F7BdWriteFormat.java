/*
 * Carries what one base-data field's separate F7 sheet needs: its sheet name, the field and
 * base-entity keys, a sort number, two header texts, and the name and number values. It is a plain
 * holder with getters and setters and no checks. The lists are stored as given, not copied.
 */
package kd.hr.hies.business.export;

import java.util.List;

/**
 * 基础资料F7数据页：一个基础资料字段单独成页时的页名、表头文字及编码、名称数据
 */
public class F7BdWriteFormat {

    /**
     * 工作表名称
     */
    private String sheetName;

    /**
     * 基础资料字段标识
     */
    private String number;

    /**
     * 基础资料实体标识
     */
    private String baseEntityId;

    /**
     * 模板字段序号，用于数据页排序
     */
    private int seq;

    /**
     * The header texts and value lists have no initial value and stay null until their setters
     * run; seq starts at 0.
     */
    private String headNameText;

    private String headNumberText;

    private List<String> nameValList;

    private List<String> numberValList;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getHeadNameText() {
        return headNameText;
    }

    public void setHeadNameText(String headNameText) {
        this.headNameText = headNameText;
    }

    public String getHeadNumberText() {
        return headNumberText;
    }

    public void setHeadNumberText(String headNumberText) {
        this.headNumberText = headNumberText;
    }

    public List<String> getNameValList() {
        return nameValList;
    }

    public void setNameValList(List<String> nameValList) {
        this.nameValList = nameValList;
    }

    public List<String> getNumberValList() {
        return numberValList;
    }

    public void setNumberValList(List<String> numberValList) {
        this.numberValList = numberValList;
    }
}
