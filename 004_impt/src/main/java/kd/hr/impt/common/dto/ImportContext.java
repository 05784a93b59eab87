/*
 * Holds what an import run shares across its steps and threads. The template is fixed at
 * construction. Its field configuration, and the basedata main properties built on top of it, are
 * computed on first request under the object's lock and then cached. Counters are atomic and the
 * log and row-count map concurrent, so worker threads update them without locking the context.
 * Collections come back by reference, so callers change them in place.
 */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.util.ImportUtil;

/**
 * State of one import run: the template and what is derived from it, the user plug-ins, the
 * options, the row error log and the progress counters.
 */
public class ImportContext {

    private final DynamicObject tpl;

    /**
     * Null until getTplFieldConfig first runs; maps entity number → field key → that field's
     * template row.
     */
    private Map<String, Map<String, DynamicObject>> tplFieldConfig;

    private Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName;

    private List<HRImportPlugin> userPluginInstances = new ArrayList<>();

    /**
     * Entity number → unique-value fields of that entity (comma separated).
     */
    private Map<String, String> entityIdToUniqueValMap = new HashMap<>();

    private List<String> multiEntityDbTranSeq = new ArrayList<>();

    private Set<String> excludeMultiEntityDbTran = new HashSet<>();

    /**
     * Options of the run ("extParam", "submitOP" ...). Null values are allowed.
     */
    private final Map<String, Object> extOption = new HashMap<>();

    /**
     * Being a ConcurrentHashMap, it rejects null keys and values, unlike extOption.
     */
    private final ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>();

    private final ImportLog importLog = new ImportLog();

    private final Map<String, Integer> sheetRowCountMap = new ConcurrentHashMap<>();

    /**
     * Atomic so several threads can add to them at once; the getters hand out the counters
     * themselves.
     */
    private final AtomicInteger finishedBillCount = new AtomicInteger();
    private final AtomicInteger finishedValidateBillCount = new AtomicInteger();
    private final AtomicInteger successedBillCount = new AtomicInteger();
    private final AtomicInteger successedValidateBillCount = new AtomicInteger();
    /**
     * Kept behind getFinishedRowCount and addFinishedRowCount, so callers can only read it or add
     * to it.
     */
    private final AtomicInteger finishedRowCount = new AtomicInteger();

    /**
     * Plain fields with no synchronisation, unlike the counters above.
     */
    private String taskPkId;
    private int totalBillCount;
    private int totalRowCount;
    private boolean serialModel;

    public ImportContext(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public DynamicObject getTpl() {
        return tpl;
    }

    /**
     * If ImportUtil returns null, the null is not cached and every call parses the template again.
     */
    public synchronized Map<String, Map<String, DynamicObject>> getTplFieldConfig() {
        if (tplFieldConfig == null) {
            tplFieldConfig = ImportUtil.getTplFieldConfig(tpl);
        }
        return tplFieldConfig;
    }

    /**
     * Entity → basedata field → {"number": its number property, "name": its name property,
     * "id": its primary key property}, for the basedata fields of the template.
     */
    public synchronized Map<String, Map<String, Map<String, Object>>> getEntityBdFieldMainPropName() {
        if (entityBdFieldMainPropName == null) {
            // Filled in a local map and published only at the end, so an exception part way leaves
            // the cache null and the next call retries.
            Map<String, Map<String, Map<String, Object>>> result = new HashMap<>();
            // Calling the other synchronized getter works because this thread already holds the
            // lock and Java monitors are reentrant.
            getTplFieldConfig().forEach((entity, fields) -> {
                Map<String, Map<String, Object>> entityProps = new HashMap<>();
                // Put before the metadata check, so an entity without metadata or fields still
                // appears, with an empty map.
                result.put(entity, entityProps);
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
                Map<String, IDataEntityProperty> allFields = entityType == null ? null : entityType.getAllFields();
                if (allFields == null) {
                    // Ends only this entity's lambda, not the loop over entities.
                    return;
                }
                fields.keySet().forEach(fieldKey -> {
                    // Template field keys that are not properties of the entity, or not basedata
                    // fields, get no entry.
                    IDataEntityProperty prop = allFields.get(fieldKey);
                    if (prop instanceof IBasedataField) {
                        String baseEntityId = ((IBasedataField) prop).getBaseEntityId();
                        // Person query fields take their main properties from getHRPersonMainProp,
                        // other basedata from getBdMainProp. The result is copied so the
                        // putIfAbsent below never writes into the map MethodUtil returned.
                        Map<String, Object> mainProp = new HashMap<>(prop instanceof IQueryProp
                                ? MethodUtil.getHRPersonMainProp(baseEntityId) : MethodUtil.getBdMainProp(baseEntityId));
                        // Adds id only when the main properties lack it, and stores the base
                        // entity's id property object, not a name.
                        mainProp.putIfAbsent("id", EntityMetadataCache.getDataEntityType(baseEntityId).getProperty("id"));
                        entityProps.put(fieldKey, mainProp);
                    }
                });
            });
            entityBdFieldMainPropName = result;
        }
        return entityBdFieldMainPropName;
    }

    public List<HRImportPlugin> getUserPluginInstances() {
        return userPluginInstances;
    }

    /**
     * Replaces the list; a caller that kept the old list from the getter still holds the old one.
     */
    public void setUserPluginInstances(List<HRImportPlugin> userPluginInstances) {
        this.userPluginInstances = userPluginInstances;
    }

    public Map<String, String> getEntityIdToUniqueValMap() {
        return entityIdToUniqueValMap;
    }

    public void setEntityIdToUniqueValMap(Map<String, String> entityIdToUniqueValMap) {
        this.entityIdToUniqueValMap = entityIdToUniqueValMap;
    }

    public List<String> getMultiEntityDbTranSeq() {
        return multiEntityDbTranSeq;
    }

    public void setMultiEntityDbTranSeq(List<String> multiEntityDbTranSeq) {
        this.multiEntityDbTranSeq = multiEntityDbTranSeq;
    }

    public Set<String> getExcludeMultiEntityDbTran() {
        return excludeMultiEntityDbTran;
    }

    public void setExcludeMultiEntityDbTran(Set<String> excludeMultiEntityDbTran) {
        this.excludeMultiEntityDbTran = excludeMultiEntityDbTran;
    }

    /**
     * No setter: options are added through the returned live map.
     */
    public Map<String, Object> getExtOption() {
        return extOption;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public Map<String, Integer> getSheetRowCountMap() {
        return sheetRowCountMap;
    }

    public AtomicInteger getFinishedBillCount() {
        return finishedBillCount;
    }

    public AtomicInteger getFinishedValidateBillCount() {
        return finishedValidateBillCount;
    }

    public AtomicInteger getSuccessedBillCount() {
        return successedBillCount;
    }

    public AtomicInteger getSuccessedValidateBillCount() {
        return successedValidateBillCount;
    }

    public int getFinishedRowCount() {
        return finishedRowCount.get();
    }

    public void addFinishedRowCount(int rows) {
        finishedRowCount.addAndGet(rows);
    }

    public String getTaskPkId() {
        return taskPkId;
    }

    public void setTaskPkId(String taskPkId) {
        this.taskPkId = taskPkId;
    }

    public int getTotalBillCount() {
        return totalBillCount;
    }

    public void setTotalBillCount(int totalBillCount) {
        this.totalBillCount = totalBillCount;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }
}
