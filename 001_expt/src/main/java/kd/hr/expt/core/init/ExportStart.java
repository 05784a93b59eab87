/*
 * Runs one export on the scheduler's thread, while query and conversion subtasks run on pools
 * owned by QueryDispatcher and ConvertDataDispatcher. execute builds the ExportContext, and start
 * then collects primary keys and writes headers. It hands key batches (template mode) or queried
 * list rows (list mode) to the dispatchers, and between submissions drains converted rows from
 * their output queues into an SXSSFWorkbook. Only the thread running start writes cells and
 * changes the bill counters; failures from elsewhere arrive through the public writeErrorLog and
 * interruptMainThread, which set the volatile error and break blocking waits. Each loop stops once
 * error is set or isStopped reports a stop, and writeResult then records the outcome in the task
 * cache and the task-info record.
 */
package kd.hr.expt.core.init;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.expt.business.ExportListHelper;
import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.common.dto.MEMSExportBillData;
import kd.hr.expt.common.dto.MEMSQueryRecord;
import kd.hr.expt.common.dto.TplExportConvertData;
import kd.hr.expt.common.dto.WriteDataByMEMSContext;
import kd.hr.expt.common.dto.WriteDataByMESSContext;
import kd.hr.expt.common.dto.WriteDataBySEContext;
import kd.hr.expt.common.dto.WriteDataContext;
import kd.hr.expt.core.convert.ConvertDataByTplTask;
import kd.hr.expt.core.query.QueryDispatcher;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.GenExportTplHeaderWriter;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.business.template.ExportByTplDataWriter;
import kd.hr.impt.business.template.ExportWriterBuilder;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.ListExportBillData;
import kd.hr.expt.common.dto.ListExportConvertData;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.core.convert.ConvertDataByListTask;
import kd.hr.expt.core.convert.ConvertDataDispatcher;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 引出任务（后台执行）：由任务参数构造引出上下文，取得要引出的单据主键，分批查询、转换并写入工作簿，
 * 保存文件；过程中把进度写入任务缓存的 "processing"，结束（完成、终止或出错）时写入 "result"
 */
public class ExportStart extends AbstractTask {

    private static final Log log = LogFactory.getLog(ExportStart.class);

    /**
     * 每批查询的单据数
     */
    public static final int BATCH_SIZE = 50;

    /**
     * Assigned only in execute. start and every helper read it, so start must not run before
     * execute has built it.
     */
    private ExportContext exportContext;

    /**
     * One monitor per export, exposed through getMonitor.
     */
    private final ExportMonitor monitor = new ExportMonitor();

    /**
     * Set to the thread running start. It is volatile because interruptMainThread may read it from
     * other threads.
     */
    private volatile Thread mainThread;

    /**
     * First failure kept by writeErrorLog. It is volatile because it is written from worker
     * threads and checked by the main loops. Non-null means no file is stored and the status
     * becomes failed.
     */
    private volatile Throwable error;

    /**
     * Base for the elapsed time in writeProcessing and the total cost in writeResult.
     */
    private long startTime;

    /**
     * Number of keys to export, set once after queryPrimaryKeys; it is the denominator of the
     * progress figure.
     */
    private int totalBillCount;

    /**
     * Bills written so far. Only drain and drainTpl change it, both on the thread running start;
     * template mode counts main-entity data only.
     */
    private int finishedBillCount;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The whole export runs synchronously within this call.
        this.exportContext = ExportContext.build(taskId, params);
        start();
    }

    public void start() {
        startTime = System.currentTimeMillis();
        mainThread = Thread.currentThread();
        // Marks the task-info record as running before any export work starts.
        updateTaskInfo("running", null);
        String filePatch = null;
        // SXSSFWorkbook(200) keeps only the latest 200 rows per sheet in memory and flushes older
        // ones to temporary files, so rows that have left that window can no longer be changed.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(200)) {
            // First progress write, with zero totals, so the cache shows 0 while keys are still
            // being queried.
            writeProcessing();
            List<Object> pks = queryPrimaryKeys();
            totalBillCount = pks.size();
            // Publishes progress again now that the total is known.
            writeProcessing();
            if ("Tpl".equalsIgnoreCase(exportContext.getExportModle())) {
                exportByTpl(wb, pks);
            } else {
                exportByList(wb, pks);
            }
            // A stopped or failed export stores no file, so filePatch stays null and the result
            // map has no filePatch entry.
            if (error == null && !isStopped()) {
                filePatch = store(wb);
            }
            // dispose removes the temporary files SXSSF wrote; the close from try-with-resources
            // follows.
            wb.dispose();
        } catch (Throwable e) {
            // Only the first error is kept, so an InterruptedException caught here after a subtask
            // has already recorded its failure does not replace that failure.
            writeErrorLog(e);
        } finally {
            // Clears an interrupt that interruptMainThread may have set, so it does not stay
            // pending on this thread for writeResult and later work.
            Thread.interrupted();
        }
        // Runs after the workbook is closed, for completion, stop and failure alike.
        writeResult(filePatch);
    }

    /**
     * 要引出的单据主键：非当前列表时由插件给出过滤条件；列表方式按"选中"引出时取列表的选中行
     */
    private List<Object> queryPrimaryKeys() {
        ExportListHelper helper = new ExportListHelper(this);
        if (!exportContext.isCurrentList()) {
            return helper.getAllPkIdsForNotCurrentList();
        }
        // Template mode never takes this branch, so "Select" with a template still exports every
        // key from getAllPkIds.
        if ("Select".equalsIgnoreCase(exportContext.getExportType())
                && !"Tpl".equalsIgnoreCase(exportContext.getExportModle())) {
            Object[] selectIds = exportContext.getBillList().getSelectedRows().getPrimaryKeyValues();
            // distinct keeps the first occurrence in selection order, so [3, 1, 3] becomes [3, 1].
            return Lists.newArrayList(selectIds).stream().distinct().collect(Collectors.toList());
        }
        return helper.getAllPkIds();
    }

    /**
     * 列表方式：表头为列表列标题（beforeCreateHeaderColumn 之后），每行为一条列表行的列值
     */
    private void exportByList(SXSSFWorkbook wb, List<Object> pks) throws InterruptedException {
        IListModel listModel = ((IListView) exportContext.getFormView()).getListModel();
        List<ListField> listFields = exportContext.getBillList().getListFields();
        List<KeyValue> captions = new ArrayList<>(listFields.size());
        for (ListField field : listFields) {
            // Falls back to the field name when the field has no source property or that property
            // has no display name.
            String caption = field.getSrcFieldProp() == null || field.getSrcFieldProp().getDisplayName() == null
                    ? field.getFieldName() : field.getSrcFieldProp().getDisplayName().getLocaleValue();
            captions.add(new KeyValue(field.getFieldName(), caption));
        }
        BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs(exportContext);
        args.setFieldCaptions(captions);
        // Plugins may reorder, drop or add captions in args. Both the header and the queried
        // columns follow the list as the plugins leave it.
        UserExportPluginEngine.fireUserPluginEvent(this, "beforeCreateHeaderColumn", args);
        List<ListField> columns = new ArrayList<>(args.getFieldCaptions().size());
        for (KeyValue kv : args.getFieldCaptions()) {
            // Maps each caption key back to its ListField. A key with no matching list field gets
            // a new ListField of that name, so it still appears in the select list.
            columns.add(listFields.stream().filter(f -> f.getFieldName().equals(kv.getKey())).findFirst()
                    .orElseGet(() -> new ListField(kv.getKey())));
        }

        SXSSFSheet sheet = wb.createSheet(exportContext.getMainEntityType().getDisplayName().getLocaleValue());
        // The header is row 0, so data rows start at 1.
        Row header = sheet.createRow(0);
        for (int i = 0; i < args.getFieldCaptions().size(); i++) {
            header.createCell(i).setCellValue(String.valueOf(args.getFieldCaptions().get(i).getValue()));
        }

        IListDataProvider provider = listModel.getProvider();
        // Column names joined by commas, in header order.
        String selectFields = columns.stream().map(ListField::getFieldName).collect(Collectors.joining(","));
        WriteDataByListContext context = new WriteDataByListContext(this, columns);
        ConvertDataDispatcher dispatcher = new ConvertDataDispatcher(this);
        // One-element array so that drain can advance the shared row counter, since a plain int
        // would be passed by value.
        int[] rowNumber = {1};
        try {
            // Batches of BATCH_SIZE keys: 120 keys give batches of 50, 50 and 20.
            for (List<Object> batch : Lists.partition(pks, BATCH_SIZE)) {
                if (isStopped() || error != null) {
                    break;
                }
                // The page starts at 0 and is sized to the batch, matching the id filter set just
                // below.
                QueryBuilder qb = QueryBuilderFactory.createQueryBuilder(provider, 0, batch.size(), provider.isCustomListDataProvider());
                qb.setSelectFields(selectFields);
                qb.setFilters(new QFilter[]{new QFilter("id", "in", batch)});
                QueryResult rows = provider.getQueryResult(qb);
                dispatcher.dispatch(new ConvertDataByListTask(new ListExportBillData(exportContext.getMainFormId(), rows), context, dispatcher));
                // A non-blocking drain after each submit takes converted rows off the 4-slot
                // output queue while keys are still being submitted.
                drain(dispatcher, sheet, rowNumber, 0L);
            }
            // After the last batch, polls every 100 ms until no conversion is in flight and the
            // queue is empty, or until a stop or failure.
            while (!dispatcher.isFinished() && error == null && !isStopped()) {
                drain(dispatcher, sheet, rowNumber, 100L);
            }
        } finally {
            // The pool is closed even when a wait is interrupted or a query throws.
            dispatcher.close();
        }
    }

    /**
     * 模板方式：表头由模板的表头模型写出（SE、MESS 一个工作表，MEMS 每个实体一个工作表）；单据分批加载
     * （QueryDispatcher → DataLoadByTplTask），转换（ConvertDataDispatcher → ConvertDataByTplTask）后写在表头之下。
     * MEMS 的子实体行在主实体之后，按收集到的关联值查询，写在各自的工作表。
     */
    private void exportByTpl(SXSSFWorkbook wb, List<Object> pks) throws Exception {
        DynamicObject tpl = exportContext.getTpl();
        String entitytype = tpl.getString("entitytype");
        String tmpltype = tpl.getString("tmpltype");
        Map<String, Object> mapParam = new HashMap<>(8);
        mapParam.put("source", OprType.EXPORT.getValue());
        mapParam.put("appId", exportContext.getMainEntityType().getAppId());
        mapParam.put("extParam", exportContext.getExtParam());
        mapParam.put("userPlugins", exportContext.getUserPlugins());
        // System parameters come from a single hies_diaesysparam record, loaded without a filter.
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", (QFilter[]) null);
        List<ExportHeaderWriterFormat> headerFormats = new ExportWriterBuilder().build(tpl, sysparam, mapParam);
        ExportSheetStyle styles = ExcelStyleUtil.getExportSheetStyle(tpl, wb);
        // existMergeCol is passed to every writeHeader call and also picks the first data row
        // further down.
        boolean existMergeCol = headerFormats.stream().anyMatch(f -> styles.isExistMergeCol(f.getEnityName()));
        List<ExportDataWriterFormat> dataWriterFormats = new ArrayList<>(headerFormats.size());
        Map<String, SXSSFSheet> sheets = new HashMap<>(4);
        SXSSFSheet sheet = null;
        int headerOffset = 0;
        for (ExportHeaderWriterFormat format : headerFormats) {
            // SE and MESS place every entity on one sheet created for the first format; MEMS
            // creates one sheet per format.
            if (sheet == null || "MEMS".equalsIgnoreCase(entitytype)) {
                String name = "MEMS".equalsIgnoreCase(entitytype) ? format.getDisplayName() : tpl.getString("entity.name");
                name = HIESUtil.getLegalSheetName(name, tmpltype);
                // Sheet names are legalised for the template type and then made unique within the
                // workbook, because POI rejects duplicate sheet names.
                sheet = wb.createSheet(MethodUtil.checkSheetRepeatName(name, name, 0, wb));
            }
            ExportDataWriterFormat dataWriterFormat = new ExportDataWriterFormat();
            dataWriterFormat.setEnityName(format.getEnityName());
            dataWriterFormat.setMainEntity(format.isMainEntity());
            dataWriterFormat.setEntryentity(format.isEntryentity());
            // The offset is 0 for the first format and for every MEMS sheet. On a shared sheet,
            // each later format starts at the value writeHeader returned for the previous one.
            int offset = "MEMS".equalsIgnoreCase(entitytype) || sheets.isEmpty() ? 0 : headerOffset;
            headerOffset = GenExportTplHeaderWriter.writeHeader(wb, sheet, styles, format, offset, null, dataWriterFormat, existMergeCol);
            dataWriterFormats.add(dataWriterFormat);
            // Sheets are keyed by entity name; on a shared sheet every key maps to the same
            // SXSSFSheet.
            sheets.put(format.getEnityName(), sheet);
        }

        WriteDataContext context;
        MEMSQueryRecord record = null;
        // The writer context follows entitytype: MESS and MEMS have their own, and any other value
        // is handled as SE.
        if ("MESS".equalsIgnoreCase(entitytype)) {
            context = new WriteDataByMESSContext(this, dataWriterFormats);
        } else if ("MEMS".equalsIgnoreCase(entitytype)) {
            WriteDataByMEMSContext memsContext = new WriteDataByMEMSContext(this, dataWriterFormats);
            // The MEMS context receives each entity's sheet name.
            sheets.forEach((entity, entitySheet) -> memsContext.getEntitySheetMap().put(entity, entitySheet.getSheetName()));
            context = memsContext;
            record = new MEMSQueryRecord();
            // fieldMap maps each related child entity id to "leftField,rightField", with each
            // property's prefix up to the first dot removed. For example, "a.b" becomes "b", and a
            // name with no dot stays whole because indexOf returns -1 and substring(0) follows.
            for (DynamicObject relation : tpl.getDynamicObjectCollection("entityrelation")) {
                String left = relation.getString("relationleftprop");
                String right = relation.getString("relationrightprop");
                record.getFieldMap().put(relation.getString("rentity.id"),
                        left.substring(left.indexOf('.') + 1) + "," + right.substring(right.indexOf('.') + 1));
            }
        } else {
            context = new WriteDataBySEContext(this, dataWriterFormats);
        }
        context.setStyles(styles);

        // Data starts at row index 6 when merge columns exist and at 5 otherwise, on every sheet.
        int startRow = existMergeCol ? 6 : 5;
        Map<String, Integer> rowNumbers = new HashMap<>(4);
        // Row counters are kept per sheet name, so entities that share one sheet continue from the
        // same counter.
        sheets.values().forEach(s -> rowNumbers.put(s.getSheetName(), startRow));
        // record is null unless the template is MEMS.
        QueryDispatcher queryDispatcher = new QueryDispatcher(this, BATCH_SIZE, record);
        ConvertDataDispatcher convertDispatcher = new ConvertDataDispatcher(this);
        String mainEntity = exportContext.getMainFormId();
        try {
            int index = 0;
            while (index < pks.size() && !isStopped() && error == null) {
                // The batch size is read again each round, so it follows the suggester's latest
                // advice. With a steady 50, 130 keys give 50, 50 and 30.
                int end = Math.min(pks.size(), index + queryDispatcher.getSuggester().getSuggestBatchSize());
                // Copies the range, because subList is only a view backed by pks.
                queryDispatcher.dispatch(new ArrayList<>(pks.subList(index, end)));
                index = end;
                pump(queryDispatcher, convertDispatcher, context, sheets, rowNumbers, mainEntity, 0L);
            }
            // Waits only for the query tasks here; conversions still pending are awaited after the
            // MEMS child phase.
            while (!queryDispatcher.isFinished() && error == null && !isStopped()) {
                pump(queryDispatcher, convertDispatcher, context, sheets, rowNumbers, mainEntity, 100L);
            }
            // MEMS only. Children are loaded after all main bills, one relation at a time, and are
            // written to their own sheets.
            if (record != null) {
                for (Map.Entry<String, String> child : record.getFieldMap().entrySet()) {
                    Set<Object> values = record.getChildRelateValues().get(child.getKey());
                    // A child entity with no collected relation values is skipped, as are all
                    // remaining children once the export is stopped or failed.
                    if (values == null || values.isEmpty() || isStopped() || error != null) {
                        continue;
                    }
                    // The part before the comma, from relationleftprop, is the field filtered
                    // against the collected values.
                    String childField = child.getValue().split(",")[0];
                    List<Object> childPks = QueryServiceHelper.queryPrimaryKeys(child.getKey(),
                            new QFilter[]{new QFilter(childField, "in", values)}, null, -1);
                    // Child loads use fixed batches of BATCH_SIZE, not the suggester's size.
                    for (List<Object> batch : Lists.partition(childPks, BATCH_SIZE)) {
                        List<BaseExportBillData> billDatas = new ArrayList<>(batch.size());
                        // Full objects are loaded with the child entity's metadata and tagged with
                        // that entity id, so drainTpl writes them to that entity's sheet.
                        for (DynamicObject data : BusinessDataServiceHelper.load(batch.toArray(),
                                EntityMetadataCache.getDataEntityType(child.getKey()))) {
                            MEMSExportBillData billData = new MEMSExportBillData();
                            billData.setData(data);
                            billData.setEntityId(child.getKey());
                            billDatas.add(billData);
                        }
                        convertDispatcher.dispatch(new ConvertDataByTplTask(billDatas, context, convertDispatcher));
                        drainTpl(convertDispatcher, sheets, rowNumbers, mainEntity, 0L);
                    }
                }
            }
            // Final wait for every conversion, including the MEMS child batches, before the
            // workbook is stored.
            while (!convertDispatcher.isFinished() && error == null && !isStopped()) {
                drainTpl(convertDispatcher, sheets, rowNumbers, mainEntity, 100L);
            }
        } finally {
            // Both pools are closed even when a wait is interrupted or a load throws.
            queryDispatcher.close();
            convertDispatcher.close();
        }
    }

    /**
     * 取出已加载的单据交给转换，再写出已转换的行
     */
    private void pump(QueryDispatcher queryDispatcher, ConvertDataDispatcher convertDispatcher, WriteDataContext context,
                      Map<String, SXSSFSheet> sheets, Map<String, Integer> rowNumbers, String mainEntity, long waitMillis)
            throws InterruptedException {
        List<BaseExportBillData> billDatas = new ArrayList<>();
        // Only the first poll may wait, up to waitMillis. The later polls take what is already
        // queued, so a single convert task receives every bill loaded so far.
        BaseExportBillData billData = queryDispatcher.pollOutQueue(waitMillis);
        while (billData != null) {
            billDatas.add(billData);
            billData = queryDispatcher.pollOutQueue(0L);
        }
        // When nothing was loaded, no convert task is submitted, but converted rows are still
        // drained.
        if (!billDatas.isEmpty()) {
            convertDispatcher.dispatch(new ConvertDataByTplTask(billDatas, context, convertDispatcher));
        }
        drainTpl(convertDispatcher, sheets, rowNumbers, mainEntity, 0L);
    }

    /**
     * Writes every converted result already available; only the first poll waits, up to
     * waitMillis. Each result goes to its entity's sheet, or to the main entity's sheet when that
     * entity has none, and the sheet's counter moves to the row the writer returns.
     */
    private void drainTpl(ConvertDataDispatcher dispatcher, Map<String, SXSSFSheet> sheets, Map<String, Integer> rowNumbers,
                          String mainEntity, long waitMillis) throws InterruptedException {
        Object data = dispatcher.pollOutQueue(waitMillis);
        while (data != null) {
            TplExportConvertData convertData = (TplExportConvertData) data;
            // A null entity id means main-entity data.
            String entityId = convertData.getEntityId() == null ? mainEntity : convertData.getEntityId();
            SXSSFSheet sheet = sheets.getOrDefault(entityId, sheets.get(mainEntity));
            int rowNumber = rowNumbers.get(sheet.getSheetName());
            rowNumbers.put(sheet.getSheetName(), new ExportByTplDataWriter(sheet, convertData.getDataRows()).write(rowNumber));
            // Only main-entity data counts toward progress, so MEMS child rows do not add to
            // finishedBillCount.
            if (mainEntity.equalsIgnoreCase(entityId)) {
                finishedBillCount += convertData.getBillDataCount();
                writeProcessing();
            }
            data = dispatcher.pollOutQueue(0L);
        }
    }

    /**
     * List-mode counterpart of drainTpl. It writes each row's values into consecutive cells from
     * column 0 on the single sheet, advances rowNumber[0], and adds each result's bill count to
     * progress.
     */
    private void drain(ConvertDataDispatcher dispatcher, SXSSFSheet sheet, int[] rowNumber, long waitMillis) throws InterruptedException {
        Object data = dispatcher.pollOutQueue(waitMillis);
        while (data != null) {
            ListExportConvertData convertData = (ListExportConvertData) data;
            for (List<Object> values : convertData.getDataRows()) {
                Row row = sheet.createRow(rowNumber[0]++);
                for (int i = 0; i < values.size(); i++) {
                    setCellValue(row.createCell(i), values.get(i));
                }
            }
            finishedBillCount += convertData.getBillDataCount();
            writeProcessing();
            data = dispatcher.pollOutQueue(0L);
        }
    }

    /**
     * Numbers become numeric cells through doubleValue, so values beyond double precision are
     * rounded. null becomes an empty string, and anything else becomes its String.valueOf text.
     */
    private static void setCellValue(Cell cell, Object value) {
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            cell.setCellValue(value == null ? "" : String.valueOf(value));
        }
    }

    /**
     * Serialises the whole workbook into memory, then uploads it as an attachment under
     * /hies/export/<taskId>/<fileName>. The upload's return value is what start records as
     * filePatch.
     */
    private String store(SXSSFWorkbook wb) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        String path = "/hies/export/" + taskId + "/" + exportContext.getFileName();
        return FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(exportContext.getFileName(), path, new ByteArrayInputStream(out.toByteArray())));
    }

    /**
     * 已被终止：调度停止了任务，或任务缓存的状态为 "stop"
     */
    public boolean isStopped() {
        // Reads the cache on every call, so each loop check costs one cache lookup. A "stop"
        // status written under this task's cache path ends the export at the next check.
        return isStop() || "stop".equals(HRAppCache.get("hies").get(cachePath("status"), String.class));
    }

    private String cachePath(String key) {
        // Builds the export cache keys "status", "processing" and "result" under this task id.
        return MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.EXPORT, key);
    }

    private void writeProcessing() {
        long elapsed = System.currentTimeMillis() - startTime;
        Map<String, Object> processing = new HashMap<>(4);
        // Integer percentage: 30 of 120 bills gives 25. It stays 0 while the total is 0, which
        // avoids dividing by zero.
        processing.put("progress", totalBillCount == 0 ? 0 : finishedBillCount * 100 / totalBillCount);
        // Seconds left, extrapolated from the average time per finished bill. With 20000 ms
        // elapsed and 50 of 200 done, 20000 * 150 / 50 / 1000 gives 60; it is 0 until the first
        // bill is written.
        processing.put("timeRemaining", finishedBillCount == 0 ? 0
                : (int) (elapsed * (totalBillCount - finishedBillCount) / finishedBillCount / 1000L));
        // The counts are stored as strings.
        processing.put("finishedBillCount", String.valueOf(finishedBillCount));
        processing.put("totalBillCount", String.valueOf(totalBillCount));
        HRAppCache.get("hies").put(cachePath("processing"), processing);
    }

    private void writeResult(String filePatch) {
        long cost = System.currentTimeMillis() - startTime;
        Map<String, String> result = new HashMap<>(4);
        if (filePatch != null) {
            result.put("filePatch", filePatch);
        }
        if (error != null) {
            result.put("errorMsg", String.valueOf(error.getMessage()));
        }
        // totalBillCount in the result is the number of bills actually written, not the number of
        // keys.
        result.put("totalBillCount", String.valueOf(finishedBillCount));
        // Converts milliseconds to seconds with one decimal, rounding HALF_UP: 12345 ms gives
        // "12.3" and 12350 ms gives "12.4".
        String seconds = BigDecimal.valueOf(cost).divide(BigDecimal.valueOf(1000L), 1, RoundingMode.HALF_UP).toPlainString();
        result.put("totalCostStr", String.format(ResManager.loadKDString("%s秒", HiesExportRes.ExportStart_0.resId(),
                "hrmp-hies-export"), seconds));
        // An error wins over a stop, and a stop wins over completion.
        updateTaskInfo(error != null ? "failed" : isStopped() ? "stopped" : "completed", filePatch);
        // The result is put after the task record is saved.
        HRAppCache.get("hies").put(cachePath("result"), result);
    }

    /**
     * 更新任务记录（引出历史列表 hies_taskinfo 的行）
     */
    private void updateTaskInfo(String status, String filePatch) {
        Object taskInfoId = exportContext.getParams().get("taskInfoId");
        // Nothing is saved when the taskInfoId parameter is missing or the load returns null.
        DynamicObject taskInfo = taskInfoId == null ? null : BusinessDataServiceHelper.loadSingle(taskInfoId, "hies_taskinfo");
        if (taskInfo == null) {
            return;
        }
        taskInfo.set("number", taskId);
        taskInfo.set("status", status);
        taskInfo.set("billcount", finishedBillCount);
        // filepath and endtime are set only for a final status; filepath then takes filePatch,
        // which is null when no file was stored.
        if (!"running".equals(status)) {
            taskInfo.set("filepath", filePatch);
            taskInfo.set("endtime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{taskInfo});
    }

    /**
     * 子任务出错：记录错误（只记第一个），引出随后中止
     */
    public void writeErrorLog(Throwable e) {
        // Every error is logged with the task id, even when error is already set.
        log.error("ExportStart_" + taskId, e);
        if (error == null) {
            error = e;
        }
    }

    public void interruptMainThread() {
        // Reads the volatile field once into a local. The interrupt ends blocking polls and
        // semaphore waits in start's loops with InterruptedException; nothing happens before start
        // has run.
        Thread t = mainThread;
        if (t != null) {
            t.interrupt();
        }
    }

    public ExportContext getExportContext() {
        return exportContext;
    }

    public ExportMonitor getMonitor() {
        return monitor;
    }
}
