package kd.hrmp.hies.entry.mservice.api;

import java.util.Collection;
import java.util.Map;

import kd.hr.hies.common.dto.Result;

/**
 * @Description 基础功能api
 */
public interface IEntryService {
    /**
     * 下载入职模板
     *
     * @param paramMap 参数
     * @return Result
     */
    Result downLoadTemplate(Map<String, Object> paramMap);

    /**
     * 校验模板
     *
     * @param tenantId   tenantId
     * @param bizType    bizType
     * @param bizSubType bizSubType
     * @param fileId     fileId
     * @param isModel    isModel
     * @param fileName   fileName
     * @param currentUid currentUid
     * @param classCode  classCode
     * @param errorHead  errorHead
     * @return Result
     */
    Result entryTemplateValidate(String tenantId, String bizType, String bizSubType, String fileId,
                                 boolean isModel, String fileName, String currentUid,
                                 String classCode, Map<Integer, Collection<String>> errorHead);

    /**
     * 导出
     *
     * @param paramMap 参数
     * @return Result
     */
    Result startExportExcel(Map<String, Object> paramMap);
}
