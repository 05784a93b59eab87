/*
 * Runs conversion subtasks on the "hies-export-convert" pool. Its output queue holds at most 4
 * converted results, so a full queue makes putToOutQueue wait and retry.
 */
package kd.hr.expt.core.convert;

import kd.hr.expt.core.init.ExportStart;
import kd.hr.expt.core.init.ExportTaskDispatcher;

/**
 * 转换调度：在线程池中执行转换任务（ConvertDataByListTask / ConvertDataByTplTask），
 * 转换结果放入输出队列，由引出主线程取出写表
 */
public class ConvertDataDispatcher extends ExportTaskDispatcher<Object> {

    public ConvertDataDispatcher(ExportStart exportStart) {
        super(exportStart, "hies-export-convert", 4);
    }
}
