/*
 * Helpers for the entry import. It sets a stop flag and reads task data in the "hies" app cache,
 * under task paths built by MethodUtil. It also fixes the first data row of the sheet and collects
 * base-data field keys from entity properties, descending into entry properties recursively.
 */
package kd.hrmp.hies.entry.common.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;

/**
 * @description: 通用数据实体,导入util
 */

public class EntryImportUtil {

    private static Log LOGGER = LogFactory.getLog(EntryImportUtil.class);

    /**
     * 根据任务id终止任务
     *
     * @param taskId
     */
    public static void triggerTerminate(String taskId) {
        // Terminating only writes "stop" under the task's IMPORT "status" path and interrupts no
        // thread directly; the running import has to see this value to stop.
        LOGGER.info("EntryImportUtil_triggerTerminate() taskId:{},thread name:{}", taskId, Thread.currentThread().getName());
        IHRAppCache cache = HRAppCache.get("hies");
        cache.put(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "status"), "stop");
    }

    /**
     * 获取Excel导入任务信息
     *
     * @return
     */
    public static Map<String, Object> readImportTaskMsg(String taskId, String type) {
        IHRAppCache cache = HRAppCache.get("hies");
        // The type argument selects the cache slot under the same IMPORT path scheme as
        // triggerTerminate, which uses "status"; the stored value is read back as a Map.
        return cache.get(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, type), Map.class);
    }

    /**
     * 获取数据开始行
     *
     * @param hasMergeRow 是否有合并行
     * @return 首个数据行
     */
    public static int getFirstDataRowNumber(boolean hasMergeRow) {
        // A merged header row pushes data down one row, so the first data row is 6 with a merged
        // row and 5 without.
        return hasMergeRow ? 6 : 5;
    }

    /**
     * 获取全部的单BD和多BD字段Key
     *
     * @param allKeys    单BD
     * @param allMulKeys 多BD
     */
    public static void getAllBDFieldKeys(Collection<IDataEntityProperty> properties, Set<String> allKeys, Set<String> allMulKeys) {

        // Keys accumulate in the caller's sets, so a name met twice, even in different entries, is
        // kept once; the order of the instanceof checks decides the branch for a property matching
        // more than one type.
        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                allKeys.add(property.getName());
            } else if (property instanceof MulBasedataProp) {
                allMulKeys.add(property.getName());
            } else if (property instanceof EntryProp) {
                // An entry property carries its own row type; recursing into that type's
                // properties collects base-data fields inside entries, and nested entries are
                // handled the same way.
                DataEntityPropertyCollection entryProperties = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
                getAllBDFieldKeys(entryProperties, allKeys, allMulKeys);
            }
        }
    }
}
