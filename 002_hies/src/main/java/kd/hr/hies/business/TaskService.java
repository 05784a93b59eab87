/*
 * Stops an import or export task by marking its status stop in the hies cache and asking the
 * scheduler to stop the job. A blank id does neither and returns false. Otherwise the call returns
 * true without checking that the job existed.
 */
package kd.hr.hies.business;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 引入引出任务服务
 */
public final class TaskService {

    private TaskService() {
    }

    /**
     * 终止任务：任务缓存的状态置为 "stop"（任务据此停止并写出结果），并请求调度停止该任务。
     *
     * @param taskPkId 任务id
     * @param type     任务类型（ImportCacheKeyType）
     * @return 是否已发出终止
     */
    public static boolean terminatorTask(String taskPkId, String type) {
        if (StringUtils.isBlank(taskPkId)) {
            return false;
        }
        HRAppCache.get("hies").put(MethodUtil.getTaskCachePath(taskPkId, type, "status"), "stop");
        ScheduleServiceHelper.stopTask(taskPkId);
        return true;
    }
}
