/*
 * Loads one batch of main-entity records by primary key on a worker thread, fires the
 * afterQueryData plugin event, then wraps each record as export bill data chosen by the template's
 * entity type and pushes it onto the dispatcher's output queue. For "MESS" templates it also loads
 * related child-entity rows and attaches the ones matching each main record; for "MEMS" it instead
 * gathers each record's relation values into the dispatcher's shared query record. The dispatcher
 * owns the shared state: export context, batch-size suggester, semaphores and a running-task
 * counter. Failures are logged, written to the export error log and interrupt the main thread.
 */
package kd.hr.expt.core.query;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.MEMSExportBillData;
import kd.hr.expt.common.dto.MEMSQueryRecord;
import kd.hr.expt.common.dto.MESSExportBillData;
import kd.hr.expt.common.dto.SingleExportBillData;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * Returns null from call; its only results are the bill data put on the dispatcher's queue and the
 * updates to dispatcher-shared state.
 */
public class DataLoadByTplTask implements Callable<Object> {

    private static Log log = LogFactory.getLog(DataLoadByTplTask.class);

    private List<Object> subPkids;

    /**
     * Taken from the dispatcher in the constructor, so every task of the same dispatcher updates
     * one counter; it is raised on entry to call and lowered in the finally block.
     */
    private AtomicInteger childThreadMonitor;

    private QueryDispatcher dispatcher;

    public DataLoadByTplTask(List<Object> subPkids, QueryDispatcher dispatcher) {
        this.childThreadMonitor = dispatcher.getChildThreadMonitor();
        this.subPkids = subPkids;
        this.dispatcher = dispatcher;
    }

    public List<Object> getSubPkids() {
        return subPkids;
    }

    public AtomicInteger getChildThreadMonitor() {
        return childThreadMonitor;
    }

    public QueryDispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public Object call() throws Exception {
        // Counts this task as running before any work; the matching decrement sits in the finally
        // block.
        childThreadMonitor.getAndIncrement();
        //统计从出队列到入队列的整个耗时
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(dispatcher.getExportStart()
                .getExportContext()
                .getRc());
        log.info("DataLoadByTplTask_started.");

        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        ExportContext exportContext = dispatcher.getExportStart().getExportContext();
        DynamicObject tpl = exportContext.getTpl();
        try {
            MainEntityType mainEntityType = exportContext.getMainEntityType();

            //统计加载数据耗时
            long loadStart = System.currentTimeMillis();
            DynamicObject[] mainDatas = BusinessDataServiceHelper.load(subPkids.toArray(), mainEntityType);
            AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(exportContext, Arrays.asList(mainDatas));
            // Arrays.asList is backed by mainDatas, so changes plugins make to these objects are
            // carried into the bill data queued below.
            UserExportPluginEngine.fireUserPluginEvent(dispatcher.getExportStart(), "afterQueryData", args);
            // Only load and plugin time is reported; the suggester's getSuggestBatchSize also sets
            // the child-load batch size in smartLoadChildEntityData.
            dispatcher.getSuggester().addExpenseTimes(System.currentTimeMillis() - loadStart);

            //判断是否是主从
            String entitytype = tpl.getString("entitytype");
            //单表
            if ("SE".equalsIgnoreCase(entitytype)) {
                for (DynamicObject data : mainDatas) {
                    SingleExportBillData billData = new SingleExportBillData();
                    billData.setData(data);
                    billData.setEntityId(mainEntityType.getName());
                    int retryCount = 100;
                    dispatcher.putToOutQueue(billData, retryCount);
                }
            } else if ("MESS".equalsIgnoreCase(entitytype)) {
                // Filled by loadChildRelateData with child entity id mapped to the main-side
                // relation property, and read back per child entry below.
                Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(6);
                Map<String, Map<Object, List<DynamicObject>>> childMap = loadChildRelateData(tpl, mainDatas, fieldMap);
                for (DynamicObject mainData : mainDatas) {
                    Map<String, DynamicObject[]> entityDataMap = Maps.newHashMapWithExpectedSize(3);
                    entityDataMap.put(mainEntityType.getName(), new DynamicObject[] {mainData});
                    Iterator<Map.Entry<String, Map<Object, List<DynamicObject>>>> iterator = childMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Map<Object, List<DynamicObject>>> childEntry = iterator.next();
                        // Example: if fieldMap maps child "c" to "number" and this record's number
                        // is "A1", the rows grouped under "A1" for child "c" are attached.
                        Object mainVal = mainData.get(fieldMap.get(childEntry.getKey()));
                        List<DynamicObject> childVals = childEntry.getValue().get(mainVal);
                        // Children with no matching rows get no key at all instead of an empty
                        // array.
                        if (CollectionUtils.isNotEmpty(childVals)) {
                            entityDataMap.put(childEntry.getKey(), childVals.toArray(new DynamicObject[0]));
                        }
                    }

                    MESSExportBillData billData = new MESSExportBillData();
                    billData.setEntityData(entityDataMap);
                    billData.setEntityId(mainEntityType.getName());
                    int retryCount = 100;
                    dispatcher.putToOutQueue(billData, retryCount);
                }


            } else if ("MEMS".equalsIgnoreCase(entitytype)) {

                // A null record skips relation-value gathering, but every main record is still
                // queued.
                MEMSQueryRecord record = (MEMSQueryRecord) dispatcher.getExtObject();
                for (DynamicObject data : mainDatas) {
                    if (record != null) {
                        Map<String, Set<Object>> childRelateValues = record.getChildRelateValues();
                        Iterator<Map.Entry<String, String>> iterator = record.getFieldMap().entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> relationEntry = iterator.next();
                            // Locks the shared record because several tasks add to the same map
                            // and HashSet concurrently and neither is thread-safe.
                            synchronized (record) {
                                Set<Object> vals = childRelateValues.get(relationEntry.getKey());
                                if (vals == null) {
                                    vals = new HashSet<>(16);
                                    childRelateValues.put(relationEntry.getKey(), vals);
                                }
                                String fields = record.getFieldMap().get(relationEntry.getKey());
                                // The field map value is comma-separated and index 1 names the
                                // main-entity property read here, e.g. "x,y" reads property y.
                                String[] split = fields.split(",");
                                Object val = data.get(split[1]);
                                // Locale strings are reduced to their current-locale text so the
                                // set holds plain comparable values.
                                if (val instanceof ILocaleString) {
                                    val = ((ILocaleString) val).getLocaleValue();
                                }
                                vals.add(val);
                            }
                        }
                    }
                    MEMSExportBillData billData = new MEMSExportBillData();
                    billData.setData(data);
                    billData.setEntityId(mainEntityType.getName());
                    int retryCount = 100;
                    dispatcher.putToOutQueue(billData, retryCount);
                }
            }
        } catch (Throwable e) {
            log.error(e);
            dispatcher.getExportStart().writeErrorLog(e);
            dispatcher.interruptMainThread();
        } finally {
            //耗时统计
            dispatcher.getExportStart()
                    .getMonitor()
                    .addExpenseStatistics(DataLoadByTplTask.class, System.currentTimeMillis() - start, false);

            // The serial-model semaphore is released only in serial model, while the child-thread
            // semaphore below is released after every run, success or failure.
            if (dispatcher.getExportStart().getExportContext().isSerialModel()) {
                dispatcher.getSerialModelSemaphore().release();
            }
            childThreadMonitor.getAndDecrement();
            dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    @ExcludeFromJacocoGeneratedReport
    private Map<String, Map<Object, List<DynamicObject>>> loadChildRelateData(DynamicObject tpl, DynamicObject[] mainDatas,
                                                                              Map<String, String> fieldMap) {
        // Each relation row names a child entity plus the child-side (left) and main-side (right)
        // relation properties.
        DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");
        Map<String, Map<Object, List<DynamicObject>>> childMap = Maps.newHashMapWithExpectedSize(entityrelation.size());
        for (DynamicObject child : entityrelation) {
            String childId = child.getString("rentity.id");
            String relationleftprop = child.getString("relationleftprop");
            String relationrightprop = child.getString("relationrightprop");
            // Relations missing either property are skipped, leaving that child out of both
            // childMap and fieldMap.
            if (StringUtils.isNotEmpty(relationleftprop) && StringUtils.isNotEmpty(relationrightprop)) {
                // Drops everything up to the first dot, e.g. "entity.number" becomes "number";
                // with no dot indexOf gives -1, so the substring starts at 0 and the name is
                // unchanged.
                relationleftprop = relationleftprop.substring(relationleftprop.indexOf('.') + 1);
                relationrightprop = relationrightprop.substring(relationrightprop.indexOf('.') + 1);

                // The right property is read from main records and the left property from child
                // rows, as the loops below show.
                fieldMap.put(childId, relationrightprop);
                List<Object> list = new ArrayList<>(mainDatas.length);
                for (DynamicObject data : mainDatas) {
                    Object val = data.get(relationrightprop);
                    if (val instanceof ILocaleString) {
                        val = ((ILocaleString) val).getLocaleValue();
                    }
                    list.add(val);
                }
                // One "in" filter over every main value in the batch means one child query per
                // relation per batch; duplicate values are passed through as they are.
                QFilter qFilter = new QFilter(relationleftprop, "in", list);
                List<DynamicObject> childRows = smartLoadChildEntityData(childId, qFilter);
                Map<Object, List<DynamicObject>> childRowsByRelationVal = Maps.newHashMapWithExpectedSize(childRows.size());
                for (DynamicObject childData : childRows) {
                    // Rows are grouped by their raw left-property value; each key's LinkedList
                    // keeps the load order.
                    Object relationVal = childData.get(relationleftprop);
                    List<DynamicObject> objectList = childRowsByRelationVal.get(relationVal);
                    // Lists are never stored empty, so this check only creates a list for a value
                    // seen for the first time.
                    if (CollectionUtils.isEmpty(objectList)) {
                        objectList = new LinkedList<>();
                        childRowsByRelationVal.put(relationVal, objectList);
                    }
                    objectList.add(childData);
                }
                childMap.put(childId, childRowsByRelationVal);
            }
        }
        return childMap;
    }

    @ExcludeFromJacocoGeneratedReport
    private List<DynamicObject> smartLoadChildEntityData(String childEntityId, QFilter qFilter) {
        //数据范围&主维度数据范围
        QFilter dataRuleFilter = DataValidateServiceHelper.getDataRule(childEntityId, "47150e89000000ac", null);
        QFilter mainBUFilter = DataValidateServiceHelper.getPermMainBUQFilter(childEntityId);

        boolean hasHis = ImportServiceHelper.hasHis(childEntityId);
        // For entities with history, only rows whose iscurrentversion is "1" are kept.
        if (hasHis) {
            qFilter.and(new QFilter("iscurrentversion", "=", "1"));
        }


        // Only primary keys are fetched first; full objects are loaded in batches afterwards.
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys(childEntityId, new QFilter[] {
                qFilter, dataRuleFilter, mainBUFilter }, null, -1);
        log.info("DataLoadByTplTask#smartLoadChildEntityData dataRuleFilter:{} mainBUFilter:{}",
                dataRuleFilter, mainBUFilter);

        int count = objects.size();
        List<DynamicObject> list = new ArrayList<>(count);
        int startIndex = 0, endIndex = 0;
        while (true) {
            // The batch size is read again each pass. Example: 250 keys and size 100 give ranges
            // 0-100, 100-200 and 200-250, then an empty sublist at 250 ends the loop; with no keys
            // the first sublist is empty and an empty list is returned.
            endIndex = startIndex + dispatcher.getSuggester().getSuggestBatchSize();
            if (endIndex > count) {
                endIndex = count;
            }
            List<Object> subPkIds = objects.subList(startIndex, endIndex);
            startIndex = endIndex;
            if (CollectionUtils.isEmpty(subPkIds)) {
                return list;
            }
            // A new helper is built for each batch and loads that batch's keys as full objects.
            HRBaseServiceHelper helper = new HRBaseServiceHelper(childEntityId);
            DynamicObject[] dys = helper.loadDynamicObjectArray(subPkIds.toArray());
            list.addAll(Arrays.asList(dys));
        }
    }

}
