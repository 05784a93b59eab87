/*
 * Converts a batch of export bill data into template-formatted cell rows and queues them on the
 * dispatcher as TplExportConvertData, running on a worker thread as a Callable. The write
 * context's concrete type picks the path. Single-entity data is converted in one pass with the
 * first writer format. Multi-entity single-sheet data is converted bill by bill across every
 * writer format. Multi-entity multi-sheet data is split into runs of consecutive bills with the
 * same entity id, and each run is converted and queued separately. After each conversion, entry
 * columns missing from a row are padded with empty styled cells, and the dispatcher's counter and
 * semaphores bracket the run, with errors reported and interrupting the main thread.
 */
package kd.hr.expt.core.convert;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.MEMSExportBillData;
import kd.hr.expt.common.dto.MESSExportBillData;
import kd.hr.expt.common.dto.SingleExportBillData;
import kd.hr.expt.common.dto.TplExportConvertData;
import kd.hr.expt.common.dto.WriteDataByMEMSContext;
import kd.hr.expt.common.dto.WriteDataByMESSContext;
import kd.hr.expt.common.dto.WriteDataBySEContext;
import kd.hr.expt.common.dto.WriteDataContext;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.template.ExportTplDataConvertParam;
import kd.hr.impt.business.template.ExportTplDataConverter;

import org.apache.poi.ss.usermodel.CellStyle;

public class ConvertDataByTplTask implements Callable<Object> {

    private static final Log log = LogFactory.getLog(ConvertDataByTplTask.class);

    /**
     * Running-task counter shared with the dispatcher, taken from it at construction.
     */
    private AtomicInteger childThreadMonitor;
    private WriteDataContext context;
    /**
     * Bills to convert; each element is cast without a check to the type matching the branch
     * chosen in call.
     */
    private List<BaseExportBillData> billDatas;
    private ConvertDataDispatcher dispatcher;

    /**
     * 使用模板进行写数据的Task
     *
     * @param billDatas
     * @param context
     * @param dispatcher
     */
    @ExcludeFromJacocoGeneratedReport
    public ConvertDataByTplTask(List<BaseExportBillData> billDatas, WriteDataContext context,
                                ConvertDataDispatcher dispatcher) {

        this.childThreadMonitor = dispatcher.getChildThreadMonitor();

        this.context = context;
        this.billDatas = billDatas;
        this.dispatcher = dispatcher;
    }

    /**
     * Dispatches on the context type; if it matches none of the three, nothing is queued, but the
     * finally block still releases the semaphores and decrements the counter.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public Object call() throws Exception {
        this.childThreadMonitor.getAndIncrement();
        final long start = System.currentTimeMillis();
        ExportContext exportContext = this.context.getExportStart().getExportContext();
        MethodUtil.syncRequestTraceId(exportContext.getRc());
        log.info("ConvertDataByTplTask_started.");
        try {
            final DynamicObject tpl = exportContext.getTpl();
            List<Map<Integer, Map<String, Object>>> rows = new LinkedList<>();
            ExportSheetStyle styles = this.context.getStyles();
            if (this.context instanceof WriteDataBySEContext) {
                WriteDataBySEContext seContext = (WriteDataBySEContext) context;
                List<DynamicObject> objects = new ArrayList<>(billDatas.size());
                // Every bill is cast to SingleExportBillData, so a mixed batch throws
                // ClassCastException, which the catch below reports.
                billDatas.forEach(billData -> objects.add(((SingleExportBillData) billData).getData()));
                // Only the first writer format is used; its entry columns are padded afterwards
                // from its next formats in dealEmptyEntry.
                ExportDataWriterFormat dataWriterFormat = seContext.getDataWriterFormats().get(0);
                // 将主实体名称设置为当前实体名称
                dataWriterFormat.setMainEntityName(dataWriterFormat.getEnityName());
                ExportTplDataConvertParam param = new ExportTplDataConvertParam(objects.toArray(new DynamicObject[0]), dataWriterFormat, styles, tpl, this.context.getFieldControlRules(), exportContext.getMainEntityType().getMainOrg(), exportContext.isFillParent());
                param.setSensitiveArgs(seContext.getSensitiveArgs());
                // Field count of the main entity, passed to the converter as the parent bill's
                // column width.
                param.setParentBillColSize(dataWriterFormat.getFields().size());
                ExportTplDataConverter.convert(param, rows);
                dealEmptyEntry(rows, styles, dataWriterFormat);
                TplExportConvertData convertData = new TplExportConvertData();
                convertData.setDataRows(rows);
                convertData.setBillDataCount(objects.size());
                int retryCount = 100;
                this.dispatcher.putToOutQueue(convertData, retryCount);
            } else if (this.context instanceof WriteDataByMESSContext) {
                WriteDataByMESSContext messContext = (WriteDataByMESSContext) context;
                for (BaseExportBillData data : this.billDatas) {
                    MESSExportBillData messData = (MESSExportBillData) data;
                    // Reset for each bill so row state built for one bill is never carried into
                    // the next.
                    Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap = null;
                    Map<Integer, Map<String, Object>> parentRowData = null;
                    List<Map<Integer, Map<String, Object>>> billRows = new LinkedList<>();
                    for (ExportDataWriterFormat format : messContext.getDataWriterFormats()) {
                        DynamicObject[] dynamicObjects = messData.getEntityData().get(format.getEnityName());
                        // A format whose entity has no data in this bill is skipped and leaves the
                        // carried state unchanged.
                        if (dynamicObjects == null) {
                            continue;
                        }
                        // 将主实体名称设置为当前实体名称
                        format.setMainEntityName(format.getEnityName());
                        ExportTplDataConvertParam param = new ExportTplDataConvertParam(dynamicObjects, format, styles, tpl,
                                this.context.getFieldControlRules(), exportContext.getMainEntityType().getMainOrg(), exportContext.isFillParent());
                        if (existRowDataMap != null) {
                            // Passes on the row map that the previous format's conversion left in
                            // its param, chaining state across the formats of one bill.
                            param.setExistRowDataMap(existRowDataMap);
                        }
                        param.setSensitiveArgs(messContext.getSensitiveArgs());
                        param.setParentRowData(parentRowData);
                        ExportTplDataConverter.convert(param, billRows);
                        dealEmptyEntry(billRows, styles, format);
                        existRowDataMap = param.getExistRowDataMap();
                        // Once the main entity's format has run, the bill's first row becomes the
                        // parent row for every later format of this bill; formats before it get
                        // null.
                        if (format.isMainEntity()) {
                            parentRowData = billRows.get(0);
                        }
                    }
                    rows.addAll(billRows);
                }
                TplExportConvertData convertData = new TplExportConvertData();
                convertData.setDataRows(rows);
                convertData.setBillDataCount(billDatas.size());
                int retryCount = 100;
                this.dispatcher.putToOutQueue(convertData, retryCount);
            } else if (this.context instanceof WriteDataByMEMSContext) {
                WriteDataByMEMSContext memsContext = (WriteDataByMEMSContext) context;
                // Tracks runs of consecutive bills with equal entity ids: for ids A, A, B, A the
                // loop calls convertOnce for A (2 bills) and B (1), and the call after the loop
                // flushes the last A (1), giving three queued items.
                String currentEntityId = "";
                List<DynamicObject> groupDatas = new LinkedList<>();
                for (BaseExportBillData data : this.billDatas) {
                    MEMSExportBillData memsData = (MEMSExportBillData) data;
                    if (StringUtils.isBlank(currentEntityId)) {
                        currentEntityId = data.getEntityId();
                    }
                    // An id change closes the current run, which is converted and queued before
                    // the new run starts with a fresh list.
                    if (StringUtils.isNotBlank(currentEntityId) && !currentEntityId.equals(data.getEntityId())) {
                        convertOnce(memsContext, currentEntityId, groupDatas, tpl);
                        currentEntityId = data.getEntityId();
                        groupDatas = new LinkedList<>();
                    }

                    groupDatas.add(memsData.getData());
                }

                // Flushes the final run, which the loop never closes.
                convertOnce(memsContext, currentEntityId, groupDatas, tpl);

            }

        } catch (Throwable e) {
            log.error("ConvertDataByTplTask_call", e);
            this.dispatcher.getExportStart().writeErrorLog(e);
            this.dispatcher.interruptMainThread();
        } finally {
            if (dispatcher.getExportStart().getExportContext().isSerialModel()) {
                dispatcher.getSerialModelSemaphore().release();
            }
            this.dispatcher.getExportStart().getMonitor().addExpenseStatistics(
                    ConvertDataByTplTask.class,
                    System.currentTimeMillis() - start,
                    false);
            childThreadMonitor.getAndDecrement();
            this.dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }


    /**
     * Pads rows with blank cells for the columns of the format's direct entry formats from
     * getNext, so rows where an entry had no data still have styled cells. Entry columns are
     * numbered from the main field count onward, in format and field order; for example, with 3
     * main fields and entry formats of 2 and 1 fields, columns 3, 4 and 5 are checked and any
     * absent one gets a placeholder. Returns at once when there are no entry formats.
     */
    @ExcludeFromJacocoGeneratedReport
    private static void dealEmptyEntry(List<Map<Integer, Map<String, Object>>> rows, ExportSheetStyle styles, ExportDataWriterFormat dataWriterFormat) {
        List<ExportDataWriterFormat> entrys = dataWriterFormat.getNext();
        if (CollectionUtils.isEmpty(entrys)) {
            return;
        }
        int mainEntityColSize = dataWriterFormat.getFields().size();
        int colSize = mainEntityColSize;
        String mainEntityName = dataWriterFormat.getMainEntityName();
        Map<Integer, Map<String, Object>> entryInfoMapping = new HashMap<>(8);
        for (ExportDataWriterFormat format : entrys) {
            for (Map.Entry<String, Map<String, Object>> item : format.getFields().entrySet()) {
                String fieldName = item.getKey();
                // The style key is the part of the field name before the first dot; a name
                // starting with a dot is kept whole because the index must be above 0.
                int index = fieldName.indexOf('.');
                if (index > 0) {
                    fieldName = fieldName.substring(0, index);
                }
                int col = colSize++;
                Map<String, Object> emptyCell = Maps.newHashMapWithExpectedSize(3);
                // Looks the style up under the main entity name, not the entry's own entity.
                CellStyle style = styles.getContentTextStyle(mainEntityName, fieldName);
                emptyCell.put("style", style);
                emptyCell.put("val", "");
                emptyCell.put("col", col);
                // One placeholder map per column is put into every row lacking that column, so
                // padded rows share the same map instance.
                entryInfoMapping.put(col, emptyCell);
            }
        }
        for (Map<Integer, Map<String, Object>> row : rows) {
            for (int i = mainEntityColSize; i < colSize; i++) {
                Map<String, Object> cell = row.get(i);
                if (cell == null) {
                    row.put(i, entryInfoMapping.get(i));
                }
            }
        }
    }

    /**
     * Converts one run of same-entity bills and queues the result tagged with the entity id and
     * its sheet name. It takes the first writer format whose entity name equals the id ignoring
     * case; if none matches, the null format is still passed to the converter, while the column
     * width and empty-entry padding are skipped.
     */
    @ExcludeFromJacocoGeneratedReport
    private void convertOnce(WriteDataByMEMSContext memsContext, String currentEntityId, List<DynamicObject> groupDatas, DynamicObject tpl) throws ParseException {
        ExportDataWriterFormat formatResult = null;
        List<Map<Integer, Map<String, Object>>> rows = new LinkedList<>();
        for (ExportDataWriterFormat format : memsContext.getDataWriterFormats()) {
            String entityName = format.getEnityName();
            if (entityName.equalsIgnoreCase(currentEntityId)) {
                // 将主实体名称设置为当前实体名称
                format.setMainEntityName(entityName);
                formatResult = format;
                break;
            }
        }
        ExportContext exportContext = this.context.getExportStart().getExportContext();
        // Null when the entity-to-sheet map holds no mapping for this id.
        String sheetName = memsContext.getEntitySheetMap().get(currentEntityId);
        ExportTplDataConvertParam param = new ExportTplDataConvertParam(groupDatas.toArray(new DynamicObject[0]), formatResult, this.context.getStyles(), tpl, this.context.getFieldControlRules(), exportContext.getMainEntityType().getMainOrg(), exportContext.isFillParent());
        param.setSensitiveArgs(memsContext.getSensitiveArgs());
        if (formatResult != null) {
            param.setParentBillColSize(formatResult.getFields().size());
        }
        ExportTplDataConverter.convert(param, rows);
        if (formatResult != null) {
            dealEmptyEntry(rows, this.context.getStyles(), formatResult);
        }
        TplExportConvertData convertData = new TplExportConvertData();
        convertData.setDataRows(rows);
        convertData.setEntityId(currentEntityId);
        convertData.setSheetName(sheetName);
        // Counts only this run's bills, so a batch split into runs reports its bills across
        // several queued items.
        convertData.setBillDataCount(groupDatas.size());
        int retryCount = 100;
        this.dispatcher.putToOutQueue(convertData, retryCount);
    }

}
