package kd.hr.expt.mservice.api;

import java.util.Map;

import kd.hr.hies.common.dto.Result;

/**
 * 引出服务
 */
public interface IExportService {

    /**
     * 执行引出确认前的用户插件（beforeShowConfirmMessage）
     *
     * @param paramMap content、displayName、pageId、opPlugins、listPlugins
     * @return data 为 extParam、formId、content（%s 格式）、displayName
     */
    Result runConfirmPlugin(Map<String, Object> paramMap);

    /**
     * 登记并在后台启动引出任务
     *
     * @param paramMap 进度界面的参数
     * @return data 为任务id
     */
    Result submitNewTask(Map<String, Object> paramMap);
}
