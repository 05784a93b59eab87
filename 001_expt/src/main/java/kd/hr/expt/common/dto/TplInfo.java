/*
 * Identifies the template chosen for an export by primary key and name; it travels as JSON in the
 * tplInfo page parameter.
 */
package kd.hr.expt.common.dto;

import java.io.Serializable;

/**
 * 引出所用的模板（列表引出时为空）
 */
public class TplInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A null or zero id means ExportContext loads no template.
     */
    private Long tplPkId;

    private String tplName;

    public Long getTplPkId() {
        return tplPkId;
    }

    public void setTplPkId(Long tplPkId) {
        this.tplPkId = tplPkId;
    }

    public String getTplName() {
        return tplName;
    }

    public void setTplName(String tplName) {
        this.tplName = tplName;
    }
}
