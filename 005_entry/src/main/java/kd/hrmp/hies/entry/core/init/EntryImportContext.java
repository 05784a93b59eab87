/*
 * Holds the shared state of one entry and transfer import run: the request context, the uploaded
 * file's details, plugins, the import log, the async task, progress counters, per-sheet cell
 * mappings and base-data settings. Setup code fills it through setters; parsing and handler stages
 * then read it and advance counters through the add methods. Fields marked with both @JsonIgnore
 * and @JSONField(serialize = false) are skipped by Jackson and fastjson, so those live runtime
 * objects stay out of any serialized copy. finishedBillCount and successBillCount are
 * AtomicIntegers updated with getAndAdd, while the row counters and totalBillCount are plain ints
 * changed with ++ and +=.
 */
package kd.hrmp.hies.entry.core.init;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/**
 * 入转调离信息导入执行过程上下文
 */
public class EntryImportContext {
    /**
     * Request context of the run. Like the other doubly annotated fields, it is left out by both
     * JSON libraries.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private RequestContext rc;
    //用户的上传文件大小
    private Long fileSize;
    private String filePath;
    //文件在临时工作区的绝对路径
    private String fileLocalPath;
    //文件的扩展名
    private String fileType;
    //用户上传的文件名
    private String fileName;
    // 模板版本
    private String tplType = "current";
    //导入插件
    @JsonIgnore
    @JSONField(serialize = false)
    private List<HREntryImportPlugin> userPluginInstances;
    //导入日志
    @JsonIgnore
    @JSONField(serialize = false)
    private ImportLog importLog;
    //异步任务
    @JsonIgnore
    @JSONField(serialize = false)
    private AbstractTask task;
    //解析到的行数
    private int totalRowCount;
    //解析完成的行数
    private int finishedRowCount;
    //完成引入行数
    private int finishedImportCount;
    //业务数据总数
    private int totalBillCount;
    //导入完成业务数据数量
    private volatile AtomicInteger finishedBillCount = new AtomicInteger(0);
    // 成功入库数量
    private volatile AtomicInteger successBillCount = new AtomicInteger(0);
    //单据处理批次-放入缓存中的任务ID
    private String taskid;
    /**
     * Declared volatile, so a thread written by one thread is seen at once by threads that read
     * it.
     */
    private volatile Thread mainTread;
    private List<KeyValue> captions;
    private Map<String, Object> extOption;
    private String appId;
    @JsonIgnore
    @JSONField(serialize = false)
    private IFormView formView;
    private String entryKey;
    private  String entryName;
    private String sheetName;
    private String pageId;
    private String mainFormId;
    @JsonIgnore
    @JSONField(serialize = false)
    private List<String> effectSheetNames;
    private MainEntityType entityType;
    /**
     * Starts as an empty LinkedList, so getUniqueFields returns an empty list rather than null
     * until a setter replaces it.
     */
    private List<String> uniqueFields = new LinkedList<>();
    /**
     * There is no setter, so getHandlerBatchSize always returns 1000.
     */
    private int handlerBatchSize = 1000;
    /**
     * The failed-sheet handler reads this flag to pick where error rows start: after row 5 when
     * true, after row 4 when false.
     */
    private boolean hasMergeColumn = true;//是否有合并行
    private String setNullIdentify;// 设置空标识
    private String defaultBaseinfoformat;
    // 组织设置
    private Map<String, Object> orgMap;
    // 基础数据字段全信息
    Map<String,Map<String,Object>> bdFieldMainPropName;
    /**
     * Presized with Guava for about 6 entries. setF7formatCfg replaces the map itself rather than
     * merging into it.
     */
    private Map<String, String> f7formatCfg = Maps.newHashMapWithExpectedSize(6);
    // 当前实体所有字段，用于判断是否为编辑分录
    private Map<String, IDataEntityProperty> currentEntryFields;
    // 忽略校验字段
    private List<String> ignoreValidateField;
    // 入库错误数据的url
    private String errorFileForErrorData;

    /**
     * Holds ad-hoc parameters that several threads can share. Because it is a ConcurrentHashMap, a
     * null key or value throws NullPointerException.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>(16);

    public Thread getMainTread() {
        return mainTread;
    }

    public void setMainTread(Thread mainTread) {
        this.mainTread = mainTread;
    }

    public List<KeyValue> getCaptions() {
        return captions;
    }

    public void setCaptions(List<KeyValue> captions) {
        this.captions = captions;
    }

    /**
     * Increments a plain int with ++, unlike the AtomicInteger bill counters.
     */
    public void addImportCount() {
        finishedImportCount ++;
    }

    public int getFinishedImportCount() {
        return finishedImportCount;
    }

    public void setFinishedImportCount(int finishedImportCount) {
        this.finishedImportCount = finishedImportCount;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }

    /**
     * When false, the failed-sheet handler labels column 0 of the field-name row itself and counts
     * one extra column in the sheet dimension.
     */
    private boolean hasErrorRow = false;//是否有错误报告列
    private boolean allowDisableData = false;//是否允许停用状态下的数据
    private Map<String,String> cellIndexOfEntities = new ConcurrentHashMap<>(6);
    private Map<String,String> cellNameIndexOfEntities = new ConcurrentHashMap<>(6);
    /**
     * Keyed by sheet name. On row 0 of each sheet, the failed-sheet handler looks up the current
     * sheet's list here to rebuild merged cells.
     */
    private Map<String, List<String> >mergeCellList = new HashMap<>();
    @JsonIgnore
    @JSONField(serialize = false)
    private BaseDataContainer baseDataContainer;

    public Map<String,String> getCellIndexOfEntities() {
        return cellIndexOfEntities;
    }

    public String getSetNullIdentify() {
        return setNullIdentify;
    }

    public void setSetNullIdentify(String setNullIdentify) {
        this.setNullIdentify = setNullIdentify;
    }

    /**
     * Merges into the existing map with putAll instead of swapping references. Calling it with
     * {a=1} and then {b=2} leaves both entries, and a repeated key takes the later value. A null
     * key or value throws, because the target is a ConcurrentHashMap.
     */
    public void setCellIndexOfEntities(Map<String,String> cellIndexOfEntities) {
        this.cellIndexOfEntities.putAll(cellIndexOfEntities);
    }

    public Map<String,String> getCellNameIndexOfEntities() {
        return cellNameIndexOfEntities;
    }

    /**
     * Merges with putAll in the same way as setCellIndexOfEntities, under the same null rules.
     */
    public void setCellNameIndexOfEntities(Map<String,String> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities.putAll(cellNameIndexOfEntities);
    }
    public Map<String,List<String> > getMergeCellList() {
        return mergeCellList;
    }


    /**
     * Replaces the reference, unlike the two cell-index setters that merge.
     */
    public void setMergeCellList(Map<String, List<String>>mergeCellList) {
        this.mergeCellList = mergeCellList;
    }



    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public boolean isHasErrorRow() {
        return hasErrorRow;
    }

    public void setHasErrorRow(boolean hasErrorRow) {
        this.hasErrorRow = hasErrorRow;
    }

    public boolean isHasMergeColumn() {
        return hasMergeColumn;
    }

    public void setHasMergeColumn(boolean hasMergeColumn) {
        this.hasMergeColumn = hasMergeColumn;
    }

    public boolean isAllowDisableData() {
        return allowDisableData;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public List<HREntryImportPlugin> getUserPluginInstances() {
        return userPluginInstances;
    }

    public void setUserPluginInstances(List<HREntryImportPlugin> userPluginInstances) {
        this.userPluginInstances = userPluginInstances;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }

    public void setTask(AbstractTask task) {
        this.task = task;
    }

    public AbstractTask getTask() {
        return task;
    }

    /**
     * Has no setter, so the total only grows through addTotalBillCount.
     */
    public int getTotalBillCount() {
        return totalBillCount;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public int getFinishedRowCount() {
        return finishedRowCount;
    }

    /**
     * Returns the live counter, so callers can increment it directly and will see later updates.
     */
    public AtomicInteger getFinishedBillCount(){
        return finishedBillCount;
    }

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public Map<String, Object> getExtOption() {
        return extOption;
    }

    public void setExtOption(Map<String, Object> extOption) {
        this.extOption = extOption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }

    public List<String> getEffectSheetNames() {
        return effectSheetNames;
    }

    public void setEffectSheetNames(List<String> effectSheetNames) {
        this.effectSheetNames = effectSheetNames;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Adds count to a plain int. A negative count lowers the total.
     */
    public void addTotalBillCount(int count){
        totalBillCount += count;
    }

    /**
     * getAndAdd updates the shared counter atomically, so concurrent callers lose no increments.
     */
    public void addFinishedBillCount(int count) {
        finishedBillCount.getAndAdd(count);}

    /**
     * Advances finishedRowCount by one per parsed row. That field has no setter, so this method is
     * the only way it changes.
     */
    public void addParserCount() {
        finishedRowCount ++;
    }

    public Map<String, Object> getOrgMap() {
        return orgMap;
    }

    public void setOrgMap(Map<String, Object> orgMap) {
        this.orgMap = orgMap;
    }
    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public int getHandlerBatchSize() {
        return handlerBatchSize;
    }

    public List<String> getUniqueFields() {
        return uniqueFields;
    }

    public void setUniqueFields(List<String> uniqueFields) {
        this.uniqueFields = uniqueFields;
    }

    public Map<String, Map<String, Object>> getBdFieldMainPropName() {
        return bdFieldMainPropName;
    }

    public void setBdFieldMainPropName(Map<String, Map<String, Object>> bdFieldMainPropName) {
        this.bdFieldMainPropName = bdFieldMainPropName;
    }

    public String getDefaultBaseinfoformat() {
        return defaultBaseinfoformat;
    }

    public void setDefaultBaseinfoformat(String defaultBaseinfoformat) {
        this.defaultBaseinfoformat = defaultBaseinfoformat;
    }

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }

    /**
     * Holds the uploaded failed-row file URL. EntryExcelImptFailedSheetHandler.generateFileUrl
     * sets it, and writeUrlCache then copies it into the app cache.
     */
    public String getErrorFileForErrorData() {
        return errorFileForErrorData;
    }

    public void setErrorFileForErrorData(String errorFileForErrorData) {
        this.errorFileForErrorData = errorFileForErrorData;
    }

    public Map<String, IDataEntityProperty> getCurrentEntryFields() {
        return currentEntryFields;
    }

    public void setCurrentEntryFields(Map<String, IDataEntityProperty> currentEntryFields) {
        this.currentEntryFields = currentEntryFields;
    }

    public List<String> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(List<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }

    public String getTplType() {
        return tplType;
    }

    public void setTplType(String tplType) {
        this.tplType = tplType;
    }

    public AtomicInteger getSuccessBillCount() {
        return successBillCount;
    }

    /**
     * Replaces the counter object. Code still holding the old AtomicInteger from
     * getSuccessBillCount keeps updating the old one.
     */
    public void setSuccessBillCount(AtomicInteger successBillCount) {
        this.successBillCount = successBillCount;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }
}
