/*
 * Query side of the template export. ExportStart passes key lists to dispatch, each list becomes a
 * DataLoadByTplTask bound to this dispatcher, and loaded bills come back through an output queue
 * of up to 1000. The dispatcher also carries a QueryDataFlowSuggester seeded with the given batch
 * size, and an extObject, which ExportStart sets to the MEMSQueryRecord or null.
 */
package kd.hr.expt.core.query;

import java.util.List;

import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.expt.core.init.ExportTaskDispatcher;

/**
 * 查询调度：在线程池中按批执行 DataLoadByTplTask（并发数受信号量限制，串行模式下一次一批，以保持顺序），
 * 加载的单据数据放入输出队列，由引出主线程取出交给转换
 */
public class QueryDispatcher extends ExportTaskDispatcher<BaseExportBillData> {

    private final Object extObject;

    private final QueryDataFlowSuggester suggester;

    public QueryDispatcher(ExportStart exportStart, int batchSize, Object extObject) {
        super(exportStart, "hies-export-query", 1000);
        this.extObject = extObject;
        this.suggester = new QueryDataFlowSuggester(batchSize);
    }

    /**
     * 提交一批主键的加载任务；并发已满（或串行模式下前一批未完成）时等待
     */
    public void dispatch(List<Object> subPkids) throws InterruptedException {
        dispatch(new DataLoadByTplTask(subPkids, this));
    }

    public QueryDataFlowSuggester getSuggester() {
        return suggester;
    }

    public Object getExtObject() {
        return extObject;
    }
}
