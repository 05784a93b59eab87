/*
 * Shared string keys that flag merged columns and the default base-info Excel formatting.
 */
package kd.hrmp.hies.entry.common;

public interface EntryConstant {

    /**
     * 是否存在合并列（key）
     */
    String HAS_MERGE_COLUMN = "hasMergeColumn";
    /**
     * 默认基础信息Excel美化效果（key）
     */
    String DEFAULT_BASEINFO_FORMAT = "defaultBaseinfoFormat";

}
