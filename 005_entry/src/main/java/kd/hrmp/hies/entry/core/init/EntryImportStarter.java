/*
 * Imports spreadsheet rows into one entry (child table) of an open form and then merges them into
 * the form's model. start() records the calling thread and marks the task "run" in the "hies" app
 * cache. It then runs an EntryParser task and an EntryDataValidateManager task on a two-thread
 * pool and blocks until notifyWhenEnd has been called twice. The tasks can exchange parsed bills
 * through parserQueue, drainDataFromParseQueue and putToSuccessDataList; the last of these keeps
 * only rows without a logged error. backFillData then updates existing entry rows that match on
 * the unique fields and appends the rest, checking the cached status so that a user "stop" halts
 * it between rows. end() runs at most once: it writes the result to the cache and then either
 * generates an error report or deletes the local temp file.
 */
package kd.hrmp.hies.entry.core.init;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.parse.EntryParser;
import kd.hrmp.hies.entry.core.parse.EntryReporter;
import kd.hrmp.hies.entry.core.validate.EntryDataValidateManager;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *导入开始
 *
 */
public class EntryImportStarter {

    /**
     * Shared import state, also reachable from the worker tasks through getImportContext:
     * counters, the import log, the form view, field metadata and the unique-field and format
     * settings.
     */
    private EntryImportContext importContext;

    /**
     * 线程池
     */
    private ThreadPool pool;

    /**
     * 解析结果队列
     */
    private LinkedBlockingQueue<ImportBillData> parserQueue;

    /**
     * 批次序号
     */
    private AtomicInteger batchIndex = new AtomicInteger(0);

    /**
     * 校验通过的行数据
     */
    private List<ImportBillData> successRowData = new LinkedList<>();

    /**
     * 结束标志位
     */
    private volatile boolean isStoped = false;

    /**
     * 如果程序结束的话 就外层结束
     */
    private volatile boolean isEnd = false;

    /**
     * 解析数据和校验单独为两个线程处理
     */
    private CountDownLatch latch = new CountDownLatch(2);

    private static final Log LOGGER = LogFactory.getLog(EntryImportStarter.class);

    /**
     * RequestContext.get() must be available on the constructing thread, because its trace id
     * becomes part of the pool name.
     */
    public EntryImportStarter(EntryImportContext importContext) {
        this.importContext = importContext;
        // Bounded at 3000 elements, so a producer that uses put blocks while 3000 parsed bills
        // wait to be drained.
        this.parserQueue = new LinkedBlockingQueue<>(3000);
        this.pool = ThreadPools.newFixedThreadPool(EntryImportStarter.class.getSimpleName() + RequestContext.get().getTraceId(), 2);
    }

    public LinkedBlockingQueue<ImportBillData> getParserQueue() {
        return parserQueue;
    }

    public EntryImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(EntryImportContext importContext) {
        this.importContext = importContext;
    }

    public boolean isStoped() {
        return this.isStoped;
    }

    public void setStoped(boolean stoped) {
        this.isStoped = stoped;
    }

    public boolean isEnd() {
        return this.isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    /**
     * Moves up to handlerBatchSize bills into the caller's list, appending to what it already
     * holds, and returns -1 if nothing was waiting. Otherwise it returns a batch index that starts
     * at 0 and rises by one for each non-empty drain, so three non-empty drains get 0, 1 and 2.
     */
    public int drainDataFromParseQueue(List<ImportBillData> tempBillDataList) {
        int count = this.parserQueue.drainTo(tempBillDataList, importContext.getHandlerBatchSize());
        if (count == 0) {
            return -1;
        }

        return this.batchIndex.getAndIncrement();
    }

    public void putToSuccessDataList(int currBatchIndex, List<ImportBillData> tempBillDataList) {
        // The whole batch size is counted as finished before filtering, so rows that had errors
        // are included in finishedBillCount.
        importContext.getFinishedBillCount().getAndAdd(tempBillDataList.size());
        // Errors are grouped by sheet name. A null map means this sheet has no errors, so every
        // row of the batch is kept.
        Map<Integer, ImportRowErrorLog> errorMap = importContext.getImportLog().getRowErrors().getOrDefault(importContext.getSheetName(), null);
        Iterator<ImportBillData> iterator = tempBillDataList.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            // Rows are matched to errors by their start index, the key under which row errors are
            // logged; matching rows are removed from the caller's list in place.
            if (errorMap != null && errorMap.containsKey(billData.getStartIndex())) {
                iterator.remove();
            }
        }
        successRowData.addAll(tempBillDataList);
    }

    /**
     * The order is fixed: the status goes to "run", both tasks start, the thread waits for both
     * tasks to signal, back-fill runs, and end closes the import.
     */
    public void start() throws Exception {
        importContext.setMainTread(Thread.currentThread());
        LOGGER.info("ImportStart_start.");
        // Written before the tasks start, so that a later "stop" written by the user can overwrite
        // it and be seen during back-fill and in collectAppCacheData.
        initImportStatus();
        LOGGER.info("EntryImportStarter initImportStatus:2");

        pool.submit(new EntryParser(this));
        pool.submit(new EntryDataValidateManager(this, "1"));

        // If the wait is interrupted, it is logged and abandoned, and back-fill runs with whatever
        // rows were collected by then.
        wait2End();
        LOGGER.info("EntryImportStarter wait2End:3");

        backFillData();
        LOGGER.info("EntryImportStarter fillBackData:4");
        boolean needReport = needReport();
        // This is the normal path, so no system error is passed. If a task already called end,
        // this call returns at once.
        this.end(needReport, false, null);
        LOGGER.info("ImportStart_started.");
    }

    private boolean needReport() {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = importContext.getImportLog().getRowErrors();
        // True as soon as any sheet has an entry in the row error map, even if the successful rows
        // were imported.
        return !CollectionUtils.isEmpty(rowErrors);
    }

    private void backFillData() {
        // isStoped is set by end or setStoped. Once set, no rows are written to the model.
        if (isStoped()) {
            LOGGER.info("EntryImportStarter fillBackData(task={}) has been suspended by user", importContext.getTaskid());
            return;
        }

        if (successRowData.size() == 0) {
            LOGGER.info("EntryImportStarter fillBackData(task={}) storeQueue is empty", importContext.getTaskid());
            return;
        }

        // The target entry's type is looked up among all entities of the form's main entity. An
        // unknown entry key ends back-fill without touching the model.
        EntityType entityType = importContext.getEntityType().getAllEntities().getOrDefault(importContext.getEntryKey(), null);
        if (entityType == null) {
            LOGGER.info("EntryImportStarter fillBackData(task={}) entity type is null", importContext.getTaskid());
            return;
        }

        // 回填前事件
        BeforeBackFillDataEventArgs beforeArgs = new BeforeBackFillDataEventArgs(importContext);
        // Plugins see the validated rows before the model is changed.
        beforeArgs.setRowData(successRowData);
        HREntryImpPluginEngine.fireImptPluginEvent(this, "beforeBackFillData", beforeArgs);

        IDataModel model = importContext.getFormView().getModel();
        // All row changes are made between beginInit and endInit, and the entry's view is
        // refreshed once afterwards instead of after each row.
        model.beginInit();
        updateEntryModel(entityType, model);
        model.endInit();
        importContext.getFormView().updateView(importContext.getEntryKey());

        // 回填后事件
        AfterBackFillDataEventArgs afterArgs = new AfterBackFillDataEventArgs(importContext);
        HREntryImpPluginEngine.fireImptPluginEvent(this, "afterBackFillData", afterArgs);
    }

    /**
     * Caches the combo captions, indexes the current entry rows by a composite key of the unique
     * fields, then for each successful bill builds the same key from the import data. It updates
     * every existing row with that key, or appends a new row when none matches.
     */
    private void updateEntryModel(EntityType entityType, IDataModel model) {
        IHRAppCache cache = HRAppCache.get("hies");
        String entryKey = importContext.getEntryKey();
        DynamicObjectCollection currDataCollection = model.getEntryEntity(entryKey);
        // 下拉字段缓存，避免每循环一次都获取引发效率变差
        Map<String, Map<String, Object>> comboItems = new HashMap<>();
        // For each combo field, maps the caption in the current locale to the stored value, e.g. a
        // caption "Male" mapped to value "1". getFieldValue translates cells through this map.
        importContext.getCurrentEntryFields().values().forEach(prop -> {
            if (prop instanceof ComboProp) {
                Map<String, Object> items = new HashMap<>(16);
                comboItems.put(prop.getName(), items);
                ComboProp comboProp = (ComboProp) prop;
                for (ValueMapItem item : comboProp.getComboItems()) {
                    items.put(item.getName().getLocaleValue(), item.getValue());
                }
            }
        });

        List<String> uniqueFields = importContext.getUniqueFields();
        // Each non-empty unique-field part is appended with a trailing "&". With unique fields
        // number and name holding "E01" and "Ann", the key is "E01&Ann&". Several rows with the
        // same key share one list, and all of them are updated together.
        Map<String, List<DynamicObject>> currDataMap = Maps.newHashMapWithExpectedSize(currDataCollection.size());
        currDataCollection.forEach(row -> {
            StringBuilder keyBuilder = new StringBuilder();
            uniqueFields.forEach(uniqueField -> {
                Object cellValue = row.get(uniqueField);
                if (cellValue instanceof DynamicObject) {
                    DynamicObject obj = (DynamicObject) cellValue;
                    // mainPropNames gives the names of the basedata's own number and name
                    // properties. The key uses the basedata's number, not its id.
                    Map<String, Object> mainPropNames = importContext.bdFieldMainPropName.get(uniqueField);
                    String numberField = (String) mainPropNames.get("number");
                    String nameField = (String) mainPropNames.get("name");
                    if (StringUtils.isNotEmpty(numberField)) {
                        keyBuilder.append(obj.getString(numberField)).append("&");
                    }
                    String bdformat = importContext.getF7formatCfg()
                        .getOrDefault(uniqueField, importContext.getDefaultBaseinfoformat());
                    // The name is added only when the F7 format for this field (or the default
                    // format) is not "number". This keeps existing-row keys in the same shape as
                    // the keys built from import cells.
                    if (StringUtils.isNotEmpty(nameField) && !"number".equalsIgnoreCase(bdformat)){
                        keyBuilder.append(obj.getString(nameField)).append("&");
                    }
                } else {
                    String textValue = row.getString(uniqueField);
                    if (StringUtils.isNotEmpty(textValue)) {
                        keyBuilder.append(textValue).append("&");
                    }
                }
            });
            String key = keyBuilder.toString();
            // Rows whose unique fields are all empty get no key and stay out of the index, so no
            // import row can match them.
            if (StringUtils.isNotEmpty(key)) {
                List<DynamicObject> entries = currDataMap.computeIfAbsent(key, k -> new LinkedList<>());
                entries.add(row);
            }
        });

        // Index of the most recently appended row. It is only meaningful within the append branch.
        int rowNumber = 0;
        for (ImportBillData billData : successRowData) {
            // The status is re-read for every bill, so a stop takes effect before the next row.
            // Rows already written stay in the model, and the stop result written here is kept by
            // collectAppCacheData.
            String status = cache.get(MethodUtil.getTaskCachePath(importContext.getTaskid(),
                ImportCacheKeyType.IMPORT, "status"), String.class);
            if (HRStringUtils.equals("stop", status)){
                // 产生提示信息
                Map<String, Object> result = Maps.newHashMapWithExpectedSize(6);
                result.put("userHasTerminator","true");
                result.put("successedBillCount", importContext.getFinishedImportCount());
                result.put("totalBillCount", importContext.getTotalBillCount());
                result.put("finishedBillCount",importContext.getFinishedImportCount());
                result.put("needReport",false);
                result.put("userEndTime",String.valueOf(System.currentTimeMillis()));
                cache.put(MethodUtil.getTaskCachePath(importContext.getTaskid(), ImportCacheKeyType.IMPORT, "result"), result);
                return;
            }
            // Bills without data for this entry are skipped and are not counted as imported or
            // successful.
            JSONObject importData = (JSONObject) billData.getData().getOrDefault(entryKey, null);
            if (importData == null) {
                LOGGER.info("EntryImportStarter handleAllData billDataList data null");
                continue;
            }
            StringBuilder keyBuilder = new StringBuilder();
            uniqueFields.forEach(fieldKey -> {
                // An "id" unique field is read from the import data under "<entryKey>_id", e.g.
                // "entryentity_id" for entry "entryentity".
                if ("id".equalsIgnoreCase(fieldKey)) {
                    fieldKey = new StringBuilder().append(entryKey).append('_').append("id").toString();
                }
                Object cellVal = importData.get(fieldKey);
                // A JSON object cell is handled as basedata when main-property names are
                // configured for the field. Without them it is treated as multilingual text, and
                // only the value for the request's current language enters the key.
                if (cellVal instanceof JSONObject) {
                    JSONObject obj = (JSONObject) cellVal;
                    Map<String, Object> mainPropNames = importContext.bdFieldMainPropName.get(fieldKey);
                    if (ObjectUtils.isNotEmpty(mainPropNames)){
                        String numberField = (String) mainPropNames.get("number");
                        String nameField = (String) mainPropNames.get("name");
                        if (StringUtils.isNotEmpty(numberField)) {
                            keyBuilder.append(obj.getString(numberField)).append("&");
                        }
                        String bdformat = importContext.getF7formatCfg()
                                .getOrDefault(fieldKey, importContext.getDefaultBaseinfoformat());
                        if (StringUtils.isNotEmpty(nameField) && !"number".equalsIgnoreCase(bdformat)){
                            keyBuilder.append(obj.getString(nameField)).append("&");
                        }
                    } else {
                        String langVal = obj.getString(RequestContext.get().getLang().toString());
                        keyBuilder.append(langVal).append("&");
                    }
                } else {
                    String textVal = importData.getString(fieldKey);
                    if (StringUtils.isNotEmpty(textVal)){
                        keyBuilder.append(textVal).append("&");
                    }
                }
            });
            // The key must equal an index key exactly, trailing "&" included. An empty key never
            // matches because empty keys were left out of the index, so such bills are always
            // appended.
            List<DynamicObject> updateDynObjs = currDataMap.get(keyBuilder.toString());
            // The import count is raised before countProgress so the progress check sees this
            // bill.
            importContext.addImportCount();
            // 应对大量数据：10次更新一下进度
            countProgress(cache);
            if (!CollectionUtils.isEmpty(updateDynObjs)) {
                updateEntry(updateDynObjs, importData, billData, comboItems);
            } else {
                // createNewEntryRow returns the new row's index, which every setValue for this
                // bill targets.
                rowNumber = model.createNewEntryRow(entryKey);
                Iterator<Map.Entry<String, IDataEntityProperty>> iterator = importContext.getCurrentEntryFields().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, IDataEntityProperty> fieldEntry = iterator.next();
                    IDataEntityProperty field = fieldEntry.getValue();
                    Object val = getFieldValue(fieldEntry.getKey(), comboItems, importData, field, billData);
                    // A large-text field yields a map holding the value and its "_tag" companion,
                    // and each entry is set as its own field on the row.
                    if (field instanceof LargeTextProp) {
                        Map<String, Object> result = (Map<String, Object>)val;
                        if (result != null) {
                            int finalRowNumber = rowNumber;
                            result.entrySet().forEach(item -> model.setValue(item.getKey(), item.getValue(), finalRowNumber));
                        }
                        continue;
                    }

                    // Null values are not written to the new row.
                    if (val != null) {
                        model.setValue(fieldEntry.getKey(), val, rowNumber);
                    }
                }
                DynamicObject entryEntity = null;
                // The new row is read back from the model so it can be flagged. Models that are
                // not a FormDataModel are cast to BillModel.
                if (model instanceof FormDataModel) {
                    entryEntity = ((FormDataModel) model).getEntryEntity(entryKey, rowNumber);
                } else {
                    entryEntity = ((BillModel) model).getEntryEntity(entryKey, rowNumber);
                }
                // 标记新增行为业务变更
                entryEntity.getDataEntityState().setBizChanged(true);
                entryEntity.getDataEntityState().setBizChangeFlags(new long[]{1L});
            }
            // Counted for every bill that reaches this point, whether it updated rows or appended
            // one.
            importContext.getSuccessBillCount().getAndIncrement();
        }
    }

    /**
     * Publishes a percentage only when the finished import count is a multiple of 10. Integer
     * division applies: 30 of 60 rows gives 30 * 100 / 60 = 50. If the run ends between multiples,
     * the last published value stays.
     */
    private void countProgress(IHRAppCache cache) {
        int finishedImportCount = importContext.getFinishedImportCount();
        if (finishedImportCount % 10 == 0) {
            Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
            int total = importContext.getTotalRowCount();
            int progress = finishedImportCount * 100 / total;
            data.put("progress", progress);
            cache.put(MethodUtil.getTaskCachePath(importContext.getTaskid(),
                ImportCacheKeyType.IMPORT, "processing"), data);
        }
    }

    /**
     * Does the same conversion as getFieldValue, but reads the cell under the property's own name
     * instead of a key passed in by the caller.
     */
    @Deprecated
    private Object getFieldValue2(Map<String, Map<String, Object>> comboItems, JSONObject importData, IDataEntityProperty field, ImportBillData billData) {
        LOGGER.info("EntryImportStarter handleAllData getFieldValue data :{}", importData);
        String fieldName = field.getName();
        Object fieldData = importData.get(fieldName);
        if (fieldData == null) {
            if (field instanceof TimeProp) {
                return "-1";
            }
            return null;
        }

        Object returnVal = null;
        if (field instanceof ComboProp) {
            if (!comboItems.isEmpty() && comboItems.containsKey(field.getName())) {
                Map<String, Object> comboItemValues = comboItems.get(field.getName());
                String comboVal = fieldData.toString();
                if (comboVal.contains("，")) {
                    List<String> list = getComboValue(comboItemValues, comboVal, "，", billData, fieldName);
                    returnVal = String.join(",", list);
                } else if (comboVal.contains(",")) {
                    List<String> list = getComboValue(comboItemValues, comboVal, ",", billData, fieldName);
                    returnVal = String.join(",", list);
                } else {
                    returnVal = comboItemValues.get(fieldData);
                    if (ObjectUtils.isEmpty(returnVal)) {
                        String cell = importContext.getCellIndexOfEntities().get(fieldName);
                        String msg = String.format(ResManager.loadKDString(
                                "%1$s列值%2$s填写错误，请检查。", "EntryImportStarter_1",
                                "hrmp-hies-entry", new Object[0]), cell, fieldData);
                        importContext.getImportLog().writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), msg);
                    }
                }
            }
        } else if (field instanceof MulBasedataProp) {
            // 处理多值字段
            returnVal = ((JSONArray) fieldData).stream()
                .filter(ele -> ((JSONObject) ele).containsKey("id"))
                .map(ele -> ((JSONObject) ele).get("id"))
                .collect(Collectors.toList()).toArray();
        } else if (field instanceof BasedataProp) {
            returnVal = ((JSONObject) fieldData).get("id");
        } else if (field instanceof TimeProp) {
            LocalTime localTime = (LocalTime) fieldData;
            returnVal = localTime.getHour() * 60 * 60 + localTime.getMinute() * 60 + localTime.getSecond();
        } else if (field instanceof LargeTextProp) {
            Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
            result.put(fieldName, fieldData);
            Object fieldDataTag = importData.get(fieldName + "_tag");
            result.put(fieldName + "_tag", fieldDataTag);
            returnVal = result;
        } else {
            returnVal = fieldData;
        }
        return returnVal;
    }

    /**
     * Turns one imported cell into a model value. The field type picks the branch: combo captions
     * become stored values, basedata becomes its id, multi-basedata becomes an array of ids, time
     * becomes seconds since midnight, and large text becomes a value-and-tag map. Any other type
     * is returned unchanged.
     */
    private Object getFieldValue(String fieldName, Map<String, Map<String, Object>> comboItems, JSONObject importData, IDataEntityProperty field, ImportBillData billData) {
        LOGGER.info("EntryImportStarter handleAllData getFieldValue data :{}", importData);
        Object fieldData = importData.get(fieldName);
        // A missing cell returns null, except for time fields, which return "-1".
        if (fieldData == null) {
            if (field instanceof TimeProp) {
                return "-1";
            }
            return null;
        }

        Object returnVal = null;
        if (field instanceof ComboProp) {
            // A combo field with no entry in the caption cache returns null.
            if (!comboItems.isEmpty() && comboItems.containsKey(field.getName())) {
                Map<String, Object> comboItemValues = comboItems.get(field.getName());
                String comboVal = fieldData.toString();
                // The full-width comma is checked first, so a value mixing both kinds of comma is
                // split only on the full-width one. Matched values are joined with half-width
                // commas.
                if (comboVal.contains("，")) {
                    List<String> list = getComboValue(comboItemValues, comboVal, "，", billData, fieldName);
                    returnVal = String.join(",", list);
                } else if (comboVal.contains(",")) {
                    List<String> list = getComboValue(comboItemValues, comboVal, ",", billData, fieldName);
                    returnVal = String.join(",", list);
                } else {
                    // A single caption is looked up as-is. If it is unknown, a row error naming
                    // the column cell is logged and null is returned.
                    returnVal = comboItemValues.get(fieldData);
                    if (ObjectUtils.isEmpty(returnVal)) {
                        String cell = importContext.getCellIndexOfEntities().get(fieldName);
                        String msg = String.format(ResManager.loadKDString(
                            "%1$s列值%2$s填写错误，请检查。", "EntryImportStarter_1",
                            "hrmp-hies-entry", new Object[0]), cell, fieldData);
                        importContext.getImportLog().writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), msg);
                    }
                }
            }
        } else if (field instanceof MulBasedataProp) {
            // 处理多值字段
            returnVal = ((JSONArray) fieldData).stream()
                    .filter(ele -> ((JSONObject) ele).containsKey("id"))
                    .map(ele -> ((JSONObject) ele).get("id"))
                    .collect(Collectors.toList()).toArray();
        } else if (field instanceof BasedataProp) {
            returnVal = ((JSONObject) fieldData).get("id");
        } else if (field instanceof TimeProp) {
            LocalTime localTime = (LocalTime) fieldData;
            // For example, 08:30:15 gives 8 * 3600 + 30 * 60 + 15 = 30615.
            returnVal = localTime.getHour() * 60 * 60 + localTime.getMinute() * 60 + localTime.getSecond();
        } else if (field instanceof LargeTextProp) {
            Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
            // The companion value is read from "<fieldName>_tag" and may be null.
            result.put(fieldName, fieldData);
            Object fieldDataTag = importData.get(fieldName + "_tag");
            result.put(fieldName + "_tag", fieldDataTag);
            returnVal = result;
        } else {
            returnVal = fieldData;
        }
        return returnVal;
    }

    /**
     * Looks up each separated caption exactly, without trimming, so in "A, B" the piece " B" fails
     * unless such a caption exists. The separators passed here have no special regex meaning. Each
     * unknown piece logs its own row error and is left out, and the matched values keep their
     * input order.
     */
    private List<String> getComboValue(Map<String, Object> comboItemValues, String comboVal, String separator, ImportBillData billData, String fieldName) {
        List<String> list = Lists.newArrayListWithExpectedSize(comboItemValues.size());
        String[] split = comboVal.split(separator);
        for (String str : split) {
            String val = (String) comboItemValues.get(str);
            if (Objects.nonNull(val)) {
                list.add(val);
            } else {
                String cell = importContext.getCellIndexOfEntities().get(fieldName);
                String msg = String.format(ResManager.loadKDString(
                        "%1$s列值%2$s填写错误，请检查。", "EntryImportStarter_1",
                        "hrmp-hies-entry", new Object[0]), cell, str);
                importContext.getImportLog().writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), msg);
            }
        }

        return list;
    }

    /**
     * Returns after two countDown calls on the latch, or after an interrupt.
     */
    private void wait2End() {
        try {
            latch.await();
        } catch(InterruptedException e) {
            LOGGER.error("wait2End interrupted by something.", e);
        }
    }

    /**
     * Each call lowers the latch by one, and start continues after the second call. Calls after
     * the latch reaches zero do nothing.
     */
    public void notifyWhenEnd() {
        latch.countDown();
    }

    /**
     * Synchronized together with the isStoped check, so only the first caller closes the pool,
     * writes the cache result and handles the report or the temp file. sysTerminator and e
     * describe a system failure.
     */
    public synchronized void end(boolean needReport, boolean sysTerminator, Throwable e) {
        // Runs once: a worker that failed has already ended the import with its error.
        if (this.isStoped) {
            return;
        }
        this.isStoped = true;

        pool.close();

        collectAppCacheData(needReport, sysTerminator, e);

        // 不需要生成错误报告时，删除临时文件
        if (needReport) {
            new EntryReporter(this).genReport();
        } else {
            try {
                ImportFileUtil.deleteLocalTempFile(importContext.getFileLocalPath());
            } catch (Throwable ee) {
                LOGGER.error(ee);
            }
        }

        LOGGER.info("ImportStart_normally_finished!");
    }

    /**
     * Builds the final result map under the task's "result" cache key, which sits beside the
     * "status" key written by initImportStatus.
     */
    private void collectAppCacheData(boolean needReport, boolean sysTerminator,Throwable e) {
        IHRAppCache cache = HRAppCache.get("hies");
        String status = cache.get(MethodUtil.getTaskCachePath(importContext.getTaskid(),
                ImportCacheKeyType.IMPORT, "status"), String.class);
        String key = MethodUtil.getTaskCachePath(importContext.getTaskid(), ImportCacheKeyType.IMPORT, "result");
        // The stop result written during back-fill stands; a stop before back-fill gets one here.
        boolean userStop = HRStringUtils.equals("stop", status);
        if (userStop && cache.get(key, Map.class) != null){
            return;
        }
        // successedBillCount counts bills that were updated or appended during back-fill.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        // finishedBillCount here is the finished row count; after a stop it is the import count,
        // as in the stop result of updateEntryModel.
        result.put("successedBillCount",importContext.getSuccessBillCount().get());
        result.put("totalBillCount",importContext.getTotalBillCount());
        result.put("finishedBillCount", userStop ? importContext.getFinishedImportCount() : importContext.getFinishedRowCount());
        result.put("needReport",needReport);
        result.put("userEndTime",String.valueOf(System.currentTimeMillis()));
        result.put("entryKey",importContext.getEntryKey());
        // Records whether the import ended through a system error rather than normally.
        result.put("sysTerminator", sysTerminator);
        if (userStop) {
            result.put("userHasTerminator", "true");
        }
        cache.put(key,result);
        if (sysTerminator){
            // 记录系统异常
            try {
                // The formatted exception is logged as a row error under the entry name, at one
                // past the first data row number, so the error report can show it.
                String errMsg = HIESUtil.formatException(e);
                int row = EntryImportUtil.getFirstDataRowNumber(importContext.isHasMergeColumn()) + 1;
                String entryName = importContext.getEntryName();
                importContext.getImportLog().writeRowLog(entryName, row, row, errMsg);
            } catch (Exception ee) {
                LOGGER.error(ee);
            }
        }
    }

    /**
     * 初始化导入状态为运行中
     */
    private void initImportStatus() throws Exception{
        // The status key written here is the one that updateEntryModel and collectAppCacheData
        // read to detect "stop".
        IHRAppCache cache = HRAppCache.get("hies");
        cache.put(MethodUtil.getTaskCachePath(importContext.getTaskid(),
                ImportCacheKeyType.IMPORT, "status"),"run");
    }

    /**
     * Does the same update as updateEntry, but walks every field of the entry's entity type and
     * converts values with getFieldValue2.
     */
    @Deprecated
    private void updateEntry2(List<DynamicObject> updateDynObjs, JSONObject importData, ImportBillData billData, Map<String, Map<String, Object>> comboItems) {
        IDataModel model = importContext.getFormView().getModel();
        updateDynObjs.forEach(updateDynObj -> {
            int rowNumber = updateDynObj.getInt("seq") - 1;
            for (IDataEntityProperty field : importContext.getEntityType().getAllEntities().get(importContext.getEntryKey()).getFields().values()) {
                Object val = getFieldValue2(comboItems, importData, field, billData);
                if (!ObjectUtils.isEmpty(val)) {
                    if (field instanceof LargeTextProp) {
                        Map<String, Object> result = (Map<String, Object>)val;
                        if (result != null) {
                            result.entrySet().forEach(item -> model.setValue(item.getKey(), item.getValue(), rowNumber));
                        }
                        continue;
                    }
                    model.setValue(field.getName(), val, rowNumber);
                } else {
                    if (importData.containsKey(field.getName())) {
                        model.setValue(field.getName(), null, rowNumber);
                    }
                }
            }
        });
    }

    /**
     * Writes one import row into each matched entry row. The row index is seq minus one, so seq 3
     * gives index 2. A non-empty value is written. An empty value clears the field only when the
     * import data has that key, so columns absent from the file keep their current values.
     */
    private void updateEntry(List<DynamicObject> updateDynObjs, JSONObject importData, ImportBillData billData, Map<String, Map<String, Object>> comboItems) {
        IDataModel model = importContext.getFormView().getModel();
        updateDynObjs.forEach(updateDynObj -> {
            int rowNumber = updateDynObj.getInt("seq") - 1;
            Iterator<Map.Entry<String, IDataEntityProperty>> iterator = importContext.getCurrentEntryFields().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, IDataEntityProperty> fieldEntry = iterator.next();
                IDataEntityProperty field = fieldEntry.getValue();
                Object val = getFieldValue(fieldEntry.getKey(), comboItems, importData, field, billData);
                // ObjectUtils.isEmpty also treats empty strings, empty arrays and empty maps as
                // empty, so a multi-basedata cell with no ids clears the field when its key is
                // present.
                if (!ObjectUtils.isEmpty(val)) {
                    if (field instanceof LargeTextProp) {
                        Map<String, Object> result = (Map<String, Object>)val;
                        if (result != null) {
                            // A large-text value is a two-entry map and therefore never empty, so
                            // both the value and its tag are written, even when either one is
                            // null.
                            result.entrySet().forEach(item -> model.setValue(item.getKey(), item.getValue(), rowNumber));
                        }
                        continue;
                    }
                    model.setValue(fieldEntry.getKey(), val, rowNumber);
                } else {
                    if (importData.containsKey(fieldEntry.getKey())) {
                        model.setValue(fieldEntry.getKey(), null, rowNumber);
                    }
                }
            }
        });
    }
}
