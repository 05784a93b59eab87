/*
 * Downloads an export's result file when a dialog closes. The callback reads a serialized TaskInfo
 * from the dialog's return map and parses the task's data JSON to get taskPkId. It uses that key
 * to look up the export result map in the hies application cache, then sends the view a download
 * of the full attachment URL stored under filePatch. A missing view, return data, taskinfo entry,
 * result map or URL ends the callback without doing anything.
 */
package kd.hr.expt.business;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 功能描述：导出关闭回调，下载导出结果文件
 */
public class ExportCallBack implements ICloseCallBack {

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        //只有taskinfo才触发下载
        if (e.getView()==null) {
            return ;
        }
        if (e.getReturnData()==null) {
           return;
        }
        // The cast assumes the closing form returned a map of strings.
        Map<String,String> returnData = (Map<String,String>)e.getReturnData();
        if (!returnData.containsKey("taskinfo")) {
            return;
        }
        String taskInfoStr=returnData.get("taskinfo");
        if (StringUtils.isBlank(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo=SerializationUtils.fromJsonString(taskInfoStr,TaskInfo.class);
        IHRAppCache cache = HRAppCache.get("hies");
        Map<String,Object> data=SerializationUtils.fromJsonString(taskInfo.getData(),Map.class);
        // taskPkId, combined with the EXPORT key type and the result suffix, builds the cache path
        // of this task's result map.
        Map<String,String>  result=cache.get(MethodUtil.getTaskCachePath((String)data.get("taskPkId"), ImportCacheKeyType.EXPORT , "result"), Map.class);
        if (result != null && result.containsKey("filePatch")) {
            String url=result.get("filePatch");
            if (StringUtils.isNotBlank(url)) {
                e.getView().download(UrlService.getAttachmentFullUrl(url));
            }
        }
    }

}
