/*
 * Carries one batch of list rows, as returned by a list query, together with the entity they were
 * queried from.
 */
package kd.hr.expt.common.dto;

import kd.bos.entity.list.QueryResult;

/**
 * 列表引出的一批行（按列表列查询）
 */
public class ListExportBillData extends BaseExportBillData {

    private final QueryResult rows;

    public ListExportBillData(String entityId, QueryResult rows) {
        setEntityId(entityId);
        this.rows = rows;
    }

    public QueryResult getRows() {
        return rows;
    }
}
