/*
 * Builds an Excel workbook for one entry grid, either as an empty import template or as an export
 * of the grid's rows. Each public path runs the same steps: it resolves the entry's fields, writes
 * the header rows, then writes dropdown lists to a hidden companion sheet and links them to the
 * main sheet through list validations. The export path then turns each grid row into cell maps and
 * lets user plugins change them before writing. It finishes by adding optional base-data reference
 * sheets, setting the sheet dimension and saving the file. Collaborators must be set first through
 * the setters: the export starter, the sheet style, the parameter map, the permission result and
 * the entry key.
 */
package kd.hrmp.hies.entry.business.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.microsoft.schemas.vml.CTShape;
import com.microsoft.schemas.vml.CTTextbox;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IExportEntryPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;
import kd.hr.impt.business.template.ExcelTemplateGenerate;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.common.plugin.EntryBaseAfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.EntryBaseBeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.init.EntryExpStarter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.OoxmlSheetExtensions;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFVMLDrawing;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * Holds per-workbook state that the header, dropdown and data steps share. Use a new instance for
 * each file, because rowNum and rowCount advance as rows are written and are never reset.
 */
public class EntryExcelTemplateGenerator extends ExcelWriter {

    private static final Log LOGGER = LogFactory.getLog(EntryExcelTemplateGenerator.class);
    /**
     * Form view whose model supplies the main org name used for sensitive-field checks, and whose
     * field list is read by initFields.
     */
    private IFormView parentView;
    private SXSSFSheet sheet;
    /**
     * Hidden sheet that holds the values behind each dropdown. Column N of this sheet feeds the
     * validation on column N of the main sheet.
     */
    private SXSSFSheet dropdownSheet;
    /**
     * Column tree. A leaf's value is its caption text. A group's value is a KeyValue whose key is
     * the group caption and whose value is a list of leaf KeyValues. Each seq is the zero-based
     * column index.
     */
    private List<KeyValue> fieldCaptions;
    private String fileName;
    private IHRAppCache cache;

    private EntryExpStarter entryExpStarter;
    private Set<Object> blankValues;
    private ExportSheetStyle exportSheetStyle;
    private String entryKey;
    private String entityId;
    private String entryName;
    private String appId;
    /**
     * Maps a combo field name to its stored value → localized name pairs. setCombo fills it during
     * setDropdownSheet, and formatValue reads it later, so the dropdown step has to run before any
     * row is converted.
     */
    private Map<String, Map<String, String>> itemMap;
    /**
     * Field key → property of the current entry. Filled by initFields and read by the header,
     * dropdown and conversion steps.
     */
    private Map<String, IDataEntityProperty> fields;
    private FieldControlRules fieldControlRules;
    private SensitiveArgs sensitiveArgs;
    private Map<String, Object> mapParam;
    private HasPermOrgResult hasPermOrg;
    private Boolean useDisableData;
    private DynamicObject sysparam;
    private boolean hasMergeColumn;
    /**
     * Upper limit on how many base-data records can become a dropdown. Beyond this count no list
     * validation is added.
     */
    private int maxShowNum;

    /**
     * Index of the last row written. The export loop increments it before each data row, so data
     * starts one row below the header.
     */
    private int rowNum = 0;
    /**
     * Deepest header row index that createFieldTitleRow reached. genHeader uses it to merge leaf
     * titles down to the bottom header row.
     */
    private int rowCount = 0;

    /**
     * Creates the main sheet and its hidden "<sheetName>DDM" companion in the inherited workbook,
     * and loads system parameters and field control rules for the entity. Any call with forList
     * false is rejected with a business exception before anything is created.
     */
    public EntryExcelTemplateGenerator(String sheetName, List<KeyValue> fieldCaptions, boolean forList,
                                       String entityId, String fileName, IFormView parentView) {
        if (!forList) {
            throw new KDBizException(ResManager.loadKDString("单据体暂时不支持融合列导出。",
                    "ListExporter_0", "bos-export"));
        }
        this.parentView = parentView;
        sheet = wb.createSheet(sheetName);
        this.entryName = sheetName;
        this.entityId = entityId;
        this.appId = DataValidateServiceHelper.getBizAppId(entityId);
        dropdownSheet = wb.createSheet(sheetName + "DDM");
        this.fieldCaptions = fieldCaptions;
        // The header occupies rows 0–4. When a column group exists it adds a sub-title row at
        // index 5. Example: without groups rowNum starts at 4, so the first data row gets index 5.
        // With groups it starts at 5 and the first data row gets index 6.
        this.rowNum = hasMergeColumn() ? 5 : 4;
        this.hasMergeColumn = hasMergeColumn();
        this.fileName = fileName;
        this.cache = HRAppCache.get("hies");
        // values that are written as empty cells
        this.blankValues = Sets.newHashSet("0", "0E-10", "0.00", "-1", "null", " ", null, "");
        this.itemMap = Maps.newHashMapWithExpectedSize(16);
        this.sysparam = ExportEntryDataHelper.getSysparam();
        // maxshownum limits the size of base-data dropdowns. importdisable decides whether
        // disabled base data is included in the F7 query filters.
        this.maxShowNum = sysparam.getInt("maxshownum");
        this.useDisableData = sysparam.getBoolean("importdisable");
        this.fieldControlRules = SensitiveFiledUtil.getFieldControlRulesByForm(appId, entityId);
        this.sensitiveArgs = new SensitiveArgs(this);
    }


    /**
     * Attaches a text comment to a header cell and does nothing when the tip is blank. The anchor
     * starts and ends at the same cell. The size is then set in the VML shape rather than through
     * the anchor.
     */
    private static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String tip) {
        if (StringUtils.isBlank(tip)) {
            return;
        }
        SXSSFDrawing drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, colSeq, rowSeq, colSeq, rowSeq));
        comment.setString(new XSSFRichTextString(tip));
        // assign the comment to the cell
        cell.setCellComment(comment);

        // fit the comment box to its text
        XSSFVMLDrawing vmlDrawing = ((OoxmlSheetExtensions) sheet).getVMLDrawing(false);
        // findCommentShape finds the shape only after setCellComment has registered the comment.
        // That is why the style change comes after the assignment.
        CTShape commentShape = vmlDrawing.findCommentShape(rowSeq, colSeq);
        CTTextbox textBox = commentShape.getTextboxArray()[0];
        textBox.setStyle(textBox.getStyle() + ";mso-fit-shape-to-text:t");
    }


    public SXSSFWorkbook getWb() {
        return wb;
    }

    public Boolean getUseDisableData() {
        return useDisableData;
    }

    public void setUseDisableData(Boolean useDisableData) {
        this.useDisableData = useDisableData;
    }


    public HasPermOrgResult getHasPermOrg() {
        return hasPermOrg;
    }

    public void setHasPermOrg(HasPermOrgResult hasPermOrg) {
        this.hasPermOrg = hasPermOrg;
    }

    public Map<String, Object> getMapParam() {
        return mapParam;
    }

    public void setMapParam(Map<String, Object> mapParam) {
        this.mapParam = mapParam;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public SXSSFSheet getSheet() {
        return sheet;
    }

    public ExportSheetStyle getExportSheetStyle() {
        return exportSheetStyle;
    }

    public void setExportSheetStyle(ExportSheetStyle exportSheetStyle) {
        this.exportSheetStyle = exportSheetStyle;
    }

    public EntryExpStarter getEntryExpStarter() {
        return entryExpStarter;
    }

    public void setEntryExpStarter(EntryExpStarter entryExpStarter) {
        this.entryExpStarter = entryExpStarter;
    }

    /**
     * Entry point for export. On any failure it disposes the streaming workbook, which deletes
     * SXSSF's temporary files, and then rethrows the original error unchanged.
     */
    public Map<String, Object> genExportExcel(String entryKey, Map<String, Object> customParams, IFormView view) throws Exception {
        try {
            return this.generateExportExcelFile(entryKey, customParams, view);
        } catch (Throwable e) {
            this.wb.dispose();
            throw e;
        }
    }

    /**
     * Writes the header and dropdowns, collects the rows to export, converts each into per-column
     * cell maps, hands them to the beforeWriteData plugin event, writes them, then saves. Returns
     * "total" and "url". Returns an empty map if fetching the entry rows fails.
     */
    private Map<String, Object> generateExportExcelFile(String entryKey, Map<String, Object> customParams, IFormView view) throws Exception {
        initFields();
        genHeader(entryKey, customParams, null, view);
        // Must run before the row loop: setCombo fills itemMap here, and formatValue needs it to
        // turn stored combo values into display names.
        setDropdownSheet(this.entryExpStarter.getDefaultBaseinfoformat(), this.entryExpStarter.getF7formatCfg());
        int startIndex = 0;
        int total = view.getModel().getEntryRowCount(entryKey);
        int selectedCount = 0;

        EntryGrid grid = view.getControl(entryKey);
        // Exports only the user's selected rows when a selection exists and is not larger than the
        // row count. In every other case all rows 0..total are fetched from the model.
        if (grid.getEntryState().getSelectedRows().length > 0) {
            selectedCount = grid.getEntryState().getSelectedRows().length;
        }

        DynamicObject[] entryEntity = null;
        if (selectedCount > 0 && selectedCount <= total) {
            DynamicObject[] data = grid.getEntryData().getDataEntitys();
            int[] selectedRows = grid.getEntryState().getSelectedRows();
            List<DynamicObject> selectedEntries = Lists.newArrayListWithExpectedSize(selectedRows.length);
            // Selected indexes point into the grid's loaded data array. They are taken in
            // selection order, so the written row order follows that order.
            for (int idx : selectedRows) {
                selectedEntries.add(data[idx]);
            }
            entryEntity = selectedEntries.toArray(new DynamicObject[0]);
        } else {
            try {
                entryEntity = view.getModel().getEntryEntity(entryKey, startIndex, total);
            } catch (Exception ex) {
                LOGGER.error(ex);
                return Maps.newHashMap();
            }
        }
        Map<String, Object> statusMap = new HashMap<>(2);
        List<Map<String, Object>> rows = new ArrayList<>(entryEntity.length);
        int totalCount = entryEntity.length;
        for (int idx = 0; idx < entryEntity.length; idx++) {
            // rowNum moves forward even for the row on which a stop request ends the loop. That
            // row is never added to rows, so no gap appears in what gets written.
            this.rowNum++;
            DynamicObject obj = entryEntity[idx];
            Map<String, Object> rowMap = Maps.newHashMapWithExpectedSize(this.fields.size());
            rowMap.put("obj", obj);
            rowMap.put("rowNum", rowNum);
            // 获取操作状态
            String statusCachePath = MethodUtil.getTaskCachePath(entryExpStarter.getTaskId(), ImportCacheKeyType.EXPORT, "status");
            // Another process can set the task's status cache entry to "stop". The check runs once
            // per row, so cancelling takes effect before the next row is converted.
            String status = cache.get(statusCachePath, String.class);
            if (HRStringUtils.equals("stop", status)) {
                break;
            }
            // Progress is published every 20 rows as a whole percentage of the fetched count.
            // Example: idx 40 of 100 rows stores 40. Rows 1–19 of each block publish nothing.
            if (idx % 20 == 0) {
                int progress = idx * 100 / totalCount;
                statusMap.put("progress", progress);
                String progressCachePath = MethodUtil.getTaskCachePath(entryExpStarter.getTaskId(), ImportCacheKeyType.EXPORT, "processing");
                cache.put(progressCachePath, statusMap);
            }

            DataEntityPropertyCollection properties = obj.getDynamicObjectType().getProperties();
            Map<String, Object> cellsMap = Maps.newHashMapWithExpectedSize(this.fields.size());
            // Walks the column tree one level deep. Grouped sub-columns are converted like
            // top-level leaves. cellsMap is keyed by field key, so a key that appears twice keeps
            // only its last cell.
            for (int i = 0; i < this.fieldCaptions.size(); ++i) {
                KeyValue colInfo = this.fieldCaptions.get(i);
                if (colInfo.value instanceof KeyValue) {
                    List<KeyValue> subCaptions = (List) ((KeyValue) colInfo.value).value;
                    for (KeyValue kv : subCaptions) {
                        Map<String, Object> convertData = this.convertData(obj, kv.key, kv.seq, properties);
                        cellsMap.put(kv.key, convertData);
                    }
                } else {
                    Map<String, Object> convertData = this.convertData(obj, colInfo.key, colInfo.seq, properties);
                    cellsMap.put(colInfo.key, convertData);
                }
            }

            rowMap.put("cells", cellsMap);
            rows.add(rowMap);
        }

        // Plugins receive the complete list of row maps ("obj", "rowNum", "cells") before anything
        // is written. They can change values, styles or rows in place, and the write loop below
        // uses whatever they leave.
        BeforeWriteDataEventArgs beforeWriteArgs = new BeforeWriteDataEventArgs(entryExpStarter);
        beforeWriteArgs.setRows(rows);
        UserEntryExportPluginEngine.fireUserPluginEvent(entryExpStarter, "beforeWriteData", beforeWriteArgs);

        // Each cell map gives its own column ("seq"), style and string value. The order in which
        // the map values come out does not affect placement.
        rows.forEach((rowData) -> {
            Integer rowNum = (Integer) rowData.get("rowNum");
            SXSSFRow excelRow = this.getRow(sheet, rowNum);
            Map<String, Object> rowCells = (Map) rowData.get("cells");
            rowCells.values().forEach((cell) -> {
                this.writeDataCell(excelRow, (Map) cell);
            });
        });

        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);

        // The dropdown values sheet is hidden, not removed, because the validation formulas on the
        // main sheet refer to it by name.
        this.wb.setSheetHidden(this.wb.getSheetIndex(this.dropdownSheet), true);
        CTWorksheet ctSheet = this.wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();

        processDisplayBdSheets(getEntryExpStarter().getDisplayBdSheets());

        // Sets the used-range reference to cover the leaf column count and every physical row,
        // headers included, so readers see the whole written area.
        ctSheet.getDimension().setRef("A1:" + ExcelTemplateGenerate.getColumnLabel(statisticsColumnCount(this.fieldCaptions)) + sheet.getPhysicalNumberOfRows());
        MainEntityType listEntityType = view.getModel().getDataEntityType();
        // The file name and the entry starter's request context decide where the file is stored.
        // The returned URL is passed back under "url".
        String url = saveExcelFile(listEntityType, this.fileName, null, this.entryExpStarter.getRc());
        result.put("total", totalCount);
        result.put("url", url);
        return result;
    }

    /**
     * Builds an import template with the same header, dropdown and reference sheets as the export,
     * but with no data rows. Note that initFields reads the entryKey field set through
     * setEntryKey, not this parameter.
     */
    public String generateEntryImportExcelTemplate(String entryKey, Map<String, Object> customParams,
                                                   IFormView parentView, IExportEntryPlugin plugin, String baseinfoformat, Set<String> displayBdSheets,Map<String, String> f7formatCfg) throws IOException {
        initFields();
        genHeader(entryKey, customParams, plugin, parentView);
        setDropdownSheet(baseinfoformat, f7formatCfg);

        this.wb.setSheetHidden(this.wb.getSheetIndex(this.dropdownSheet), true);
        CTWorksheet ctSheet = this.wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();

        processDisplayBdSheets(displayBdSheets);

        ctSheet.getDimension().setRef("A1:" + ExcelTemplateGenerate.getColumnLabel(statisticsColumnCount(this.fieldCaptions)) + sheet.getPhysicalNumberOfRows());
        MainEntityType listEntityType = parentView.getModel().getDataEntityType();
        return saveExcelFile(listEntityType, this.fileName, plugin, this.entryExpStarter.getRc());
    }

    /**
     * For each listed field key that maps to a single base-data property, adds a separate sheet
     * named after the field's display name. The sheet lists every number and name the field may
     * reference. Keys that are unknown or not base data are skipped.
     */
    private void processDisplayBdSheets(Set<String> displayBdSheets) {
        if(ObjectUtils.isEmpty(displayBdSheets)){
            return;
        }
        for (String fieldStr : displayBdSheets) {
            IDataEntityProperty property = fields.get(fieldStr);//基础资料
            if(!(property instanceof BasedataProp)){
                continue;
            }
            BasedataProp baseProp = (BasedataProp) property;
            F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
            f7BdWriteFormat.setSheetName(baseProp.getDisplayName().getLocaleValue());//显示名称作为sheet名称
            f7BdWriteFormat.setNumber(baseProp.getName());
            f7BdWriteFormat.setBaseEntityId(baseProp.getBaseEntityId());
            Map<String, String> propText = MethodUtil.getBdNumberNameText(baseProp);
            f7BdWriteFormat.setHeadNameText(propText.get("name"));
            f7BdWriteFormat.setHeadNumberText(propText.get("number"));

            // useDisableData is auto-unboxed here, so it must be non-null. The constructor's
            // system parameter normally guarantees that unless setUseDisableData(null) was called.
            buildBaseDataForSheet(baseProp.getBaseEntityId(),baseProp,useDisableData,mapParam,hasPermOrg,f7BdWriteFormat);
            GenImportTplHeaderWriter.writeHeaderForBaseDataF7(wb, "", f7BdWriteFormat, exportSheetStyle);//生成sheet
        }
    }

    /**
     * Queries the referenced base data with the same permission filter and plugin hooks as the
     * dropdowns, and stores parallel number and name lists in the write format. Unlike
     * setBaseDataDropdown it has no maxShowNum limit, and it does not fail when both fields are
     * missing: each entry is then just an empty string.
     */
    private void buildBaseDataForSheet(String baseEntityId, IDataEntityProperty prop, boolean useDisableData, Map<String, Object> mapParam, HasPermOrgResult hasPermOrg,
                              F7BdWriteFormat f7BdWriteFormat) {
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(baseEntityId);
        String source = (String) mapParam.get("source");
        DynamicObject[] collection;
        String nameField = null;
        String numberField;
        boolean isHrPersonField = false;
        // Person query fields take their name and number fields from the HR person metadata. Other
        // base data uses its own main properties.
        if (prop instanceof IQueryProp) {
            isHrPersonField = true;
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
            nameField = (String) hrPersonMainProp.get("name");
            numberField = (String) hrPersonMainProp.get("number");
        } else {
            //基础资料
            nameField = (String) bdMainProp.get("name");
            numberField = (String) bdMainProp.get("number");
        }
        //基础资料过滤条件
        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseEntityId);
        // The filter covers the caller's permitted orgs and, depending on useDisableData, disabled
        // records.
        QFilter f7BdQFilter = DataValidateServiceHelper.getF7BdQFilter(entityId, appId, prop, hasPermOrg, bdMainProp, useDisableData);

        Set<String> fields = new HashSet<>(16);
        if (StringUtils.isNotEmpty(nameField)) {
            fields.add(nameField);
        }
        if (StringUtils.isNotEmpty(numberField)) {
            fields.add(numberField);
        }
        QFilter[] qFilters = new QFilter[]{f7BdQFilter};
        // "source" selects which plugin engine runs. "import" fires import plugins and "export"
        // fires export plugins. Any other value runs the query with no plugin hooks.
        List userPlugins = (List) (mapParam.get("userPlugins"));
        EntryBaseBeforeQueryRefBdEventArgs beforeArgs = null;
        if (OprType.IMPORT.getValue().equalsIgnoreCase(source)) {
            beforeArgs = new BeforeQueryRefBdEventArgs((String) mapParam.get("extParam"));
            beforeArgs.setBaseDataName(baseEntityId);
            beforeArgs.setEntityId(this.entityId);
            beforeArgs.setFieldId(prop.getName());
            beforeArgs.setFilters(qFilters);
            beforeArgs.setSelectFields(fields);
            HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "beforeQueryRefBd", beforeArgs);
        } else if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            beforeArgs = new kd.hrmp.hies.entry.common.plugin.expt.BeforeQueryRefBdEventArgs((String) mapParam.get("extParam"));
            beforeArgs.setBaseDataName(baseEntityId);
            beforeArgs.setEntityId(this.entityId);
            beforeArgs.setFieldId(prop.getName());
            beforeArgs.setFilters(qFilters);
            beforeArgs.setSelectFields(fields);
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "beforeQueryRefBd", beforeArgs);
        }
        // A beforeQueryRefBd plugin can replace the filter array. Select fields are passed by
        // reference, so a plugin can change them too.
        if (beforeArgs != null) {
            qFilters = beforeArgs.getFilters();
        }

        String selectField = String.join(",", fields);
        MethodUtil.printQfilters(qFilters, "buildBaseDataForSheet_" + baseEntityId + "_filter");
        LOGGER.info("buildBaseDataForSheet.selectFields:{} ", (Object) selectField);
        // The select list is built from a HashSet, so column order in the query is unspecified.
        // Values are read back by field name, so that order does not matter.
        collection = helper.queryOriginalArray(selectField, qFilters);
        LOGGER.info("buildBaseDataForSheet.baseEntityId:{} count:{}", baseEntityId,(Object)  collection.length);
        EntryBaseAfterQueryRefBdEventArgs afterArgs = null;
        if (OprType.IMPORT.getValue().equalsIgnoreCase(source)) {
            afterArgs = new AfterQueryRefBdEventArgs((String) mapParam.get("extParam"));
            afterArgs.setBaseDataName(baseEntityId);
            afterArgs.setEntityId(this.entityId);
            afterArgs.setDatas(collection);
            HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
        } else if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            afterArgs = new kd.hrmp.hies.entry.common.plugin.expt.AfterQueryRefBdEventArgs((String) mapParam.get("extParam"));
            afterArgs.setBaseDataName(baseEntityId);
            afterArgs.setEntityId(this.entityId);
            afterArgs.setDatas(collection);
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
        }
        // An AfterQueryRefBd plugin can replace or clear the result. A null result is treated as
        // an empty array, which produces an empty reference sheet.
        if (afterArgs != null) {
            collection = afterArgs.getDatas();
        }
        if (collection == null) {
            collection = new DynamicObject[0];
        }

        List<String> numbers = new ArrayList<>(collection.length);
        List<String> names = new ArrayList<>(collection.length);

        // A missing number or name field writes "" for that column, so the two lists always stay
        // the same length and aligned.
        for (DynamicObject item : collection) {
            String numberValue = "";
            String nameValue = "";
            if (StringUtils.isNotEmpty(numberField)) {
                numberValue = item.getString(numberField);
            }
            if (StringUtils.isNotEmpty(nameField)) {
                nameValue = item.getString(nameField);
            }
            numbers.add(numberValue);
            names.add(nameValue);
        }
        f7BdWriteFormat.setNumberValList(numbers);
        f7BdWriteFormat.setNameValList(names);
    }

    /**
     * Counts leaf columns by recursing into groups. Example: [a, group(b, c), d] gives 1 + 2 + 1 =
     * 4.
     */
    private int statisticsColumnCount(List<KeyValue> captionList) {
        int totalCount = 0;

        for (int i = 0; i < captionList.size(); ++i) {
            KeyValue colInfo = captionList.get(i);
            if (colInfo.value instanceof KeyValue) {
                totalCount += this.statisticsColumnCount((List) ((KeyValue) colInfo.value).value);
            } else {
                ++totalCount;
            }
        }

        return totalCount;
    }

    /**
     * Header layout: row 0 holds the template code and an operation label, row 1 the entry name
     * and key, row 2 the required-field tip, row 3 the field keys, and row 4 onward the captions.
     * Column default styles are applied first so every data column inherits a format.
     */
    private void genHeader(String entryKey, Map<String, Object> customParams, IExportEntryPlugin plugin, IFormView formView) {
        // A shared counter, because setDefaultColumnStyle recurses into groups and has to number
        // leaves in order across the whole tree.
        AtomicInteger colInt = new AtomicInteger(0);
        setDefaultColumnStyle(this.fieldCaptions, formView.getEntityId(), colInt);
        // Column A of row 0 gets "<ListName> # <formId>". Column B of row 0 gets the operation
        // label.
        this.createHeaderCell(customParams.get("ListName") + " # " + customParams.get("formId"),
                (Object[]) null, 0, exportSheetStyle.getTplCodeRowTextStyle(), 0);

        this.createHeaderCell(ResManager.loadKDString("新增并更新",
                "EntryExcelTemplateGenerator_1", "hrmp-hies-entry"), (Object[])null,0, exportSheetStyle.getTplCodeRowTextStyle(), 1);
        // Row 1 holds "<entryName>#<entryKey>", which ties the sheet to an entry.
        String rowName = this.entryName + "#" + entryKey;
        this.createHeaderCell(rowName, (Object[]) null, 1, wb.createCellStyle(), 0);

        // 带星号（*）的字段为必录字段
        String tip = ResManager.loadKDString("带星号（*）的字段为必录字段\n",
                "EntryExcelTemplateGenerator_3", "hrmp-hies-entry");
        this.createHeaderCell(tip, (Object[]) null, 2, exportSheetStyle.getTextHighLightStyle(), 0);

        this.createFieldNamesRow(this.fieldCaptions, 3);
        Map<Integer, Integer> titleRowMergedRegionInfo = Maps.newHashMapWithExpectedSize(this.fieldCaptions.size());
        // While writing captions, each leaf column's seq is recorded with the row it was written
        // on. rowCount ends at the deepest caption row.
        this.createFieldTitleRow(this.fieldCaptions, 4, titleRowMergedRegionInfo);

        for (Map.Entry<Integer, Integer> entry : titleRowMergedRegionInfo.entrySet()) {
            int rowIndex = entry.getValue();
            int col = entry.getKey();
            // Leaves that sit higher than the deepest caption row are merged down to it. Example:
            // with a group at row 4 whose children are on row 5, a plain leaf at row 4 is merged
            // over rows 4–5. The children on row 5 stay unmerged.
            if (this.rowCount - rowIndex > 0) {
                this.addMergedRegion(rowIndex, this.rowCount, col, col);
            }
        }
    }

    /**
     * True if any top-level caption is a group. Groups add one caption row and move the first data
     * row down.
     */
    private boolean hasMergeColumn() {
        for (int i = 0; i < this.fieldCaptions.size(); ++i) {
            KeyValue colInfo = this.fieldCaptions.get(i);
            if (colInfo.value instanceof KeyValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds dropdowns for base-data, combo and boolean columns. Captions whose key contains "_id"
     * never get one. Sub-columns of a group are handled like top-level columns.
     */
    private void setDropdownSheet(String defaultBaseinfoformat, Map<String, String> f7formatCfg) {
        Set<String> bdSet = Sets.newHashSetWithExpectedSize(this.fields.size());
        for (KeyValue kv : this.fieldCaptions) {
            if (kv.key.contains("_id")) {
                continue;
            }
            if (kv.value instanceof KeyValue) {
                List<KeyValue> values = (List) ((KeyValue) kv.value).value;
                for (KeyValue subCaption : values) {
                    setField(this.fields, subCaption, bdSet, defaultBaseinfoformat, f7formatCfg);
                }
            } else {
                setField(this.fields, kv, bdSet, defaultBaseinfoformat, f7formatCfg);
            }
        }
    }

    /**
     * Uses the part of the key before the first dot as the field name, so "dept.number" and
     * "dept.name" both resolve to the "dept" property.
     */
    private void setField(Map<String, IDataEntityProperty> fields, KeyValue kv, Set<String> bdSet, String defaultBaseinfoformat, Map<String, String> f7formatCfg) {
        String key = kv.key;
        if (key.contains(".")) {
            key = key.substring(0, key.indexOf('.'));
        }
        IDataEntityProperty field = fields.get(key);
        if (field instanceof BasedataProp) {
            // Builds only one base-data dropdown per field, from the first sub-column seen. In
            // "number" format that call also fills the next column with names, which covers an
            // adjacent name column.
            if (!bdSet.add(key)) {
                return;
            }
            // A per-field entry in f7formatCfg overrides the default format.
            String baseinfoformat = f7formatCfg.getOrDefault(key, defaultBaseinfoformat);
            setBaseDataDropdown(field, kv, baseinfoformat);
        } else if (field instanceof ComboProp) {
            setCombo(field, kv);
        } else if (field instanceof BooleanProp) {
            setBoolean(kv);
        }
    }

    /**
     * Offers the same localized yes/no pair that formatValue writes for boolean values, so
     * exported values match the dropdown choices.
     */
    private void setBoolean(KeyValue kv) {
        List<String> inputValuesList = Lists.newArrayListWithExpectedSize(2);
        inputValuesList.add(ResManager.loadKDString("是", "EntryExcelTemplateGenerator_5", "hrmp-hies-entry"));
        inputValuesList.add(ResManager.loadKDString("否", "EntryExcelTemplateGenerator_4", "hrmp-hies-entry"));
        this.createDropDownSheet(inputValuesList, kv.seq);
    }

    /**
     * Queries the referenced base data and turns it into dropdown lists according to
     * baseinfoformat. Example: "number" writes numbers at kv.seq and names at kv.seq+1.
     * "number_name" writes "number##name" at kv.seq. "name" writes names only. Any other format
     * adds no dropdown. The returned map has the same lists, keyed by field name or "number_name".
     */
    private Map<String, List<String>> setBaseDataDropdown(IDataEntityProperty field, KeyValue kv, String baseinfoformat) {
        Map<String,List<String>> dropdownValues = Maps.newHashMapWithExpectedSize(3);
        BasedataProp basedataProp = (BasedataProp) field;
        String baseEntityId = basedataProp.getBaseEntityId();
        String source = (String) mapParam.get("source");
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(baseEntityId);
        String nameField;
        String numberField;
        if (field instanceof IQueryProp) {
            //人员信息
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
            nameField = (String) hrPersonMainProp.get("name");
            numberField = (String) hrPersonMainProp.get("number");
        } else {
            //基础资料
            nameField = (String) bdMainProp.get("name");
            numberField = (String) bdMainProp.get("number");
        }
        // Fails the whole template when the referenced entity has neither a number nor a name
        // field, because users could not enter a value.
        if (StringUtils.isEmpty(numberField) && StringUtils.isEmpty(nameField)) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("引用基础资料%s没有绑定编码或名称，无法支持引入。",
                    "EntryExcelTemplateGenerator_7", "hrmp-hies-entry"), baseEntityId));
        }
        QFilter f7BdQFilter = DataValidateServiceHelper.getF7BdQFilter(entityId, appId, field, hasPermOrg, bdMainProp, useDisableData);

        Set<String> fields = new HashSet<>(16);
        if (StringUtils.isNotEmpty(numberField)) {
            fields.add(numberField);
        }
        if (StringUtils.isNotEmpty(nameField)) {
            fields.add(nameField);
        }
        QFilter[] qFilters = new QFilter[]{f7BdQFilter};
        List userPlugins = (List) (mapParam.get("userPlugins"));
        EntryBaseBeforeQueryRefBdEventArgs beforeArgs = null;
        // As in buildBaseDataForSheet, source decides whether the import or the export plugin
        // engine gets the before and after query events.
        if (OprType.IMPORT.getValue().equalsIgnoreCase(source)) {
            beforeArgs = new BeforeQueryRefBdEventArgs((String) mapParam.get("extParam"));
            beforeArgs.setBaseDataName(baseEntityId);
            beforeArgs.setEntityId(this.entityId);
            beforeArgs.setFieldId(field.getName());
            beforeArgs.setFilters(qFilters);
            beforeArgs.setSelectFields(fields);
            HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "beforeQueryRefBd", beforeArgs);
        } else if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            beforeArgs = new kd.hrmp.hies.entry.common.plugin.expt.BeforeQueryRefBdEventArgs((String) mapParam.get("extParam"));
            beforeArgs.setBaseDataName(baseEntityId);
            beforeArgs.setEntityId(this.entityId);
            beforeArgs.setFieldId(field.getName());
            beforeArgs.setFilters(qFilters);
            beforeArgs.setSelectFields(fields);
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "beforeQueryRefBd", beforeArgs);
        }
        if (beforeArgs != null) {
            qFilters = beforeArgs.getFilters();
        }
        String selectField = String.join(",", fields);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseEntityId);
        MethodUtil.printQfilters(qFilters, "buildBaseDataForSheet_" + baseEntityId + "_filter");
        LOGGER.info("setBaseDataDropdown.selectFields:{}", (Object) selectField);
        DynamicObject[] dynamicObjects = helper.queryOriginalArray(selectField, qFilters);
        LOGGER.info("setBaseDataDropdown.entityId:{} count:{}", baseEntityId, (Object) dynamicObjects.length);

        EntryBaseAfterQueryRefBdEventArgs afterArgs = null;
        if (OprType.IMPORT.getValue().equalsIgnoreCase(source)) {
            afterArgs = new AfterQueryRefBdEventArgs((String) mapParam.get("extParam"));
            afterArgs.setBaseDataName(baseEntityId);
            afterArgs.setEntityId(this.entityId);
            afterArgs.setDatas(dynamicObjects);
            HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
        } else if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            afterArgs = new kd.hrmp.hies.entry.common.plugin.expt.AfterQueryRefBdEventArgs((String) mapParam.get("extParam"));
            afterArgs.setBaseDataName(baseEntityId);
            afterArgs.setEntityId(this.entityId);
            afterArgs.setDatas(dynamicObjects);
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
        }

        // afterArgs is null only when source is neither import nor export. In that case no dropdown is
        // created.
        if (ObjectUtils.isEmpty(afterArgs)) {
            // When source is neither import nor export no after-plugin ran, and the column is left
            // without a dropdown even though the query already ran.
            LOGGER.error("tmpltype is null, mapParam:{}", mapParam);
            return dropdownValues;
        }

        if (afterArgs != null) {
            dynamicObjects = afterArgs.getDatas();
        }
        if (dynamicObjects == null) {
            dynamicObjects = new DynamicObject[0];
        }
        // Long lists are skipped so the workbook stays small. Example: with maxShowNum 500, a
        // query returning 501 records leaves the column as free text.
        if (dynamicObjects.length > maxShowNum) {
            return dropdownValues;
        }
        List<String> numbers = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        List<String> names = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        List<String> numberNames = Lists.newArrayListWithExpectedSize(dynamicObjects.length);

        for (DynamicObject dy : dynamicObjects) {
            // In "number_name" mode each entry is "number##name", the same joined form formatValue
            // writes for single base-data values in that mode.
            if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                numberNames.add(dy.getString(numberField) + "##" + dy.getString(nameField));
            } else {
                if (StringUtils.isNotEmpty(numberField)) {
                    numbers.add(dy.getString(numberField));
                }
                if (StringUtils.isNotEmpty(nameField)) {
                    names.add(dy.getString(nameField));
                }
            }
        }
        if("number_name".equalsIgnoreCase(baseinfoformat)){
            dropdownValues.put("number_name",numberNames);
        }else if( "number".equalsIgnoreCase(baseinfoformat)){
            if(StringUtils.isNotEmpty(numberField)){
                dropdownValues.put(numberField,numbers);
            }
            if(StringUtils.isNotEmpty(nameField)){
                dropdownValues.put(nameField,names);
            }
        }else if( "name".equalsIgnoreCase(baseinfoformat)){
            dropdownValues.put(nameField,names);
        }
        // Starts at the column this caption occupies. In "number" mode, index moves right only
        // when a number column was actually written, so names fill the next column only in that
        // case.
        int index = kv.seq;
        if ("number_name".equalsIgnoreCase(baseinfoformat)) {
            createDropDownSheet(numberNames, index);
        } else if ("number".equalsIgnoreCase(baseinfoformat)) {
            if (StringUtils.isNotEmpty(numberField)) {
                this.createDropDownSheet(numbers, index);
                ++index;
            }
            if (StringUtils.isNotEmpty(nameField)) {
                this.createDropDownSheet(names, index);
            }
        } else if ("name".equalsIgnoreCase(baseinfoformat)) {
            createDropDownSheet(names, index);
        }

        return dropdownValues;
    }

    /**
     * Writes the values down column offSet of the hidden sheet, starting at row 0. It then applies
     * a list validation pointing at that range to the main sheet's column offSet, from the first
     * data row through row index 10000. An empty list adds nothing.
     */
    private void createDropDownSheet(List<String> inputValuesList, int offSet) {
        if (CollectionUtils.isEmpty(inputValuesList)) {
            return;
        }
        for (int k = 0; k < inputValuesList.size(); ++k) {
            ExcelUtil.getRow(dropdownSheet, k).createCell(offSet).setCellValue(inputValuesList.get(k));
        }

        // Absolute reference into the hidden sheet. The rows are 1-based, so n values span rows
        // 1..n, which match indexes 0..n-1 written above.
        String formatString = dropdownSheet.getSheetName() + "!$%s$%d:$%s$%d";
        String currColLabel = GenImportTplHeaderWriter.getColumnLabel(offSet + 1);
        DataValidationHelper helper = this.sheet.getDataValidationHelper();
        // EntryImportUtil gives the first data row for the current header depth, so header cells
        // are kept out of the validation.
        int firstRow = EntryImportUtil.getFirstDataRowNumber(hasMergeColumn());
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow, 10000, offSet, offSet);
        String strFormula = String.format(formatString, currColLabel, 1, currColLabel, inputValuesList.size());
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // Streaming sheets produce XSSF validations, which get an error box that rejects entries
        // not in the list.
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }

        this.sheet.addValidationData(dataValidation);
    }

    /**
     * Stores the value → localized name map for formatValue, in list order. Only single-select
     * combos get a dropdown, because a list validation accepts one choice per cell while
     * multi-select values are comma-joined.
     */
    private void setCombo(IDataEntityProperty field, KeyValue kv) {
        ComboProp comboProp = (ComboProp) field;
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        List<String> inputValuesList = Lists.newArrayListWithExpectedSize(comboItems.size());
        Map<String, String> valueNames = Maps.newHashMapWithExpectedSize(comboItems.size());

        this.itemMap.put(comboProp.getName(), valueNames);

        for (ValueMapItem comboItem : comboItems) {
            inputValuesList.add(comboItem.getName().getLocaleValue());
            valueNames.put((String) comboItem.getValue(), comboItem.getName().getLocaleValue());
        }
        if (!(field instanceof MulComboProp)) {
            this.createDropDownSheet(inputValuesList, kv.seq);
        }
    }

    /**
     * Loads the current entry's fields for this.entryKey. The setter must be called before either
     * generator method, or every lookup in fields misses.
     */
    private void initFields() {
        this.fields = ExportEntryDataHelper.getCurrentEntryField(this.parentView, this.entryKey);
    }

    /**
     * Expects the cell map from convertData or formatValue: "seq" is the column, "style" the cell
     * style and "val" a string value.
     */
    private void writeDataCell(SXSSFRow row, Map<String, Object> rowMap) {
        SXSSFCell cell = this.createCell(this.wb, row, (Integer) rowMap.get("seq"), (CellStyle) rowMap.get("style"));
        cell.setCellValue((String) rowMap.get("val"));
    }

    /**
     * The default cell is an empty string with the content style. A value replaces it only if its
     * first-level key exists on the row type or the key ends with "_id", and only if the value is
     * not in blankValues. So "0", "-1", "null" and null all export as blank.
     */
    private Map<String, Object> convertData(DynamicObject obj, String key, int seq, DataEntityPropertyCollection properties) throws ParseException {
        Map<String, Object> cell = Maps.newHashMapWithExpectedSize(3);
        CellStyle style = this.exportSheetStyle.getContentTextStyle(obj.getDataEntityType().getName(), key);
        cell.put("val", "");
        cell.put("style", style);
        cell.put("seq", seq);
        String levelOneKey = key;
        Object field;
        // Dotted keys such as "dept.number" are looked up by their first segment, and that segment
        // is also what must exist on the row's type.
        if (key.contains(".")) {
            levelOneKey = key.substring(0, key.indexOf('.'));
            field = this.fields.get(levelOneKey);
        } else {
            field = this.fields.get(key);
        }
        // Person query columns are rewritten to read through ".person", for example "emp.name"
        // becomes "emp.person.name".
        if (field instanceof IQueryProp) {
            key = getHrPersonFieldKey(key, field);
        }
        // Columns whose key ends in "_id" are formatted even though the row type has no property
        // by that name.
        if (properties.containsKey(levelOneKey) || key.endsWith("_id")) {
            Map<String, Object> formatted = this.formatValue(obj, (IDataEntityProperty) field, key);
            formatted.put("seq", seq);
            // The formatted map gets "seq" added because formatValue sets only "val" and "style".
            if (!blankValues.contains(formatted.get("val"))) {
                cell = formatted;
            }
        }
        return cell;
    }

    /**
     * Leaves the cell's existing or default style in place when style is null.
     */
    private SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        if (style != null) {
            cell.setCellStyle(style);
        }

        return cell;
    }

    /**
     * Turns one field of a row into its display string and content style. The style may be swapped
     * for a time, date, datetime or decimal format. Non-blank values then pass through the
     * sensitive-field check, which may mask them.
     */
    private Map<String, Object> formatValue(DynamicObject obj, IDataEntityProperty field, String key) throws ParseException {
        String val = "";
        CellStyle style = this.exportSheetStyle.getContentTextStyle(obj.getDataEntityType().getName(), key);
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        // Any "_id" column exports the row's own id, not a field value. An id of 0 or less stays
        // blank.
        if (key.endsWith("_id")) {
            long id = obj.getLong("id");
            if (id > 0L) {
                val = String.valueOf(id);
            }
        } else if (field instanceof BasedataProp) {
            // For single base data the format is looked up by the field name before the first dot.
            // Any format other than "number_name" reads the dotted path directly, for example
            // "dept.number".
            String baseinfoformat = this.entryExpStarter.getF7formatCfg().getOrDefault(MethodUtil.getLevelOneKey(key),entryExpStarter.getDefaultBaseinfoformat());
            if (baseinfoformat.equalsIgnoreCase("number_name")) {
                val = getNumberNameBasedataValue(obj.getDynamicObject(key), field);
            } else {
                val = obj.getString(key);
            }
        } else if (field instanceof MulBasedataProp) {
            String baseinfoformat = this.entryExpStarter.getF7formatCfg().getOrDefault(MethodUtil.getLevelOneKey(key),entryExpStarter.getDefaultBaseinfoformat());
            // A ".name" or ".number" suffix on a multi-base-data key sets the format for that
            // column, and the key is cut back to the collection field.
            if(key.contains(".")){
                String lastKey = MethodUtil.getLastKey(key);
                key = MethodUtil.getLevelOneKey(key);
                if("name".equalsIgnoreCase(lastKey)){
                    baseinfoformat = "name";
                }else if("number".equalsIgnoreCase(lastKey)){
                    baseinfoformat = "number";
                }
            }
            MulBasedataDynamicObjectCollection dynamicObjects = (MulBasedataDynamicObjectCollection) obj.get(key);
            List<String> displayNames = new ArrayList<>(dynamicObjects.size());
            for (DynamicObject dy : dynamicObjects) {
                // Each element of the multi-base-data collection is a link row. Index 1 holds the
                // referenced base-data object that is shown. Values are joined with commas.
                DynamicObject dynamicObject = ((DynamicObject) dy.get(1));
                displayNames.add(assembleBasedataDisplayName(dynamicObject, field, baseinfoformat));
            }
            val = String.join(",", displayNames);
        } else if (field instanceof ComboProp) {
            //单选/多选
            Map<String, String> kvMap = this.itemMap.get(key);
            // Stored combo values may be comma-separated (multi-select). Each one is replaced by
            // its localized name from itemMap. Example: "A,B" with A→"Yes", B→"No" becomes
            // "Yes,No".
            String storedValue = obj.getString(key);
            if(StringUtils.isNotEmpty(storedValue)) {
                String[] split = StringUtils.split(storedValue, ",");
                for (int i = 0; i < split.length; i++) {
                    split[i] = kvMap.get(split[i]);
                }
                val = String.join(",", split);
            }
        } else if (field instanceof TimeProp) {
            // Time values are stored as seconds of the day. They are first formatted as HH:mm:ss,
            // then parsed and reformatted with the column style's date format. Negative seconds
            // give null and skip the reformat.
            style = this.exportSheetStyle.getContentTimeStyle(this.entityId, key);
            val = this.formatTimeStr(obj.getInt(key));
            if(StringUtils.isNotEmpty(val)){
                val = HRDateTimeUtils.format(new SimpleDateFormat("HH:mm:ss").parse(this.formatTimeStr(obj.getInt(key))), style.getDataFormatString());
            }
        } else if (field instanceof IntegerProp || field instanceof BigIntProp) {
            Map<String, Object> dataMap = Maps.newHashMap();
            // Integer and big-integer columns take their decimal style from the property's scale.
            // The value is written through String.valueOf.
            dataMap.put("scale", ((IntegerProp) field).getScale());
            style = this.exportSheetStyle.getContentDecimalStyle(wb, dataMap);
            val = String.valueOf(obj.get(key));
        } else if (field instanceof AmountProp) {
            Map<String, Object> dataMap = Maps.newHashMap();
            // Amounts always use two decimal places, both in the style and in the written string.
            // Example: 12.5 becomes "12.50".
            dataMap.put("scale", 2);
            style = this.exportSheetStyle.getContentDecimalStyle(wb, dataMap);
            val = ((BigDecimal) obj.get(key)).setScale(2).toString();
        } else if (field instanceof DecimalProp) {
            Map<String, Object> dataMap = Maps.newHashMap();
            dataMap.put("scale", ((DecimalProp) field).getScale());
            style = this.exportSheetStyle.getContentDecimalStyle(wb, dataMap);
            // toPlainString keeps large or tiny values out of scientific notation. Example: 1E+3
            // is written as "1000".
            val = ((BigDecimal) obj.get(key)).toPlainString();
        } else if (field instanceof MuliLangTextProp) {
            val = obj.getString(key);
        } else if (field instanceof DateProp) {
            // Dates are formatted with the same pattern the cell style shows. A null date stays
            // blank.
            style = this.exportSheetStyle.getContentDateStyle(this.entityId, key);
            Date date = obj.getDate(key);
            if (Objects.nonNull(date)) {
                val = HRDateTimeUtils.format(obj.getDate(key), style.getDataFormatString());
            }
        } else if (field instanceof DateTimeProp) {
            style = this.exportSheetStyle.getContentDatetimeStyle(this.entityId, key);
            Date date = obj.getDate(key);
            if (Objects.nonNull(date)) {
                val = HRDateTimeUtils.format(obj.getDate(key), style.getDataFormatString());
            }
        } else if (field instanceof BooleanProp) {
            // Only Boolean.TRUE gives the localized yes. False and null both give no.
            val = Boolean.TRUE.equals(obj.getBoolean(key)) ? ResManager.loadKDString("是",
                    "EntryExcelTemplateGenerator_5", "hrmp-hies-entry")
                    : ResManager.loadKDString("否", "EntryExcelTemplateGenerator_4",
                    "hrmp-hies-entry");
        } else {
            val = obj.getString(key);
        }

        // The sensitive check runs only for non-blank values. It uses the field control rule of
        // the row's main org, or org 0 when the entity has no main org or the row's org is empty.
        if (!StringUtils.isBlank(val)) {
            String mainOrg = this.parentView.getModel().getDataEntityType().getMainOrg();
            long mainOrgId = 0L;
            // The main org must be a property of the row's own type and must be set, otherwise
            // getDynamicObject would not give an org to read the id from.
            if (StringUtils.isNotBlank(mainOrg) && containsMainOrg(mainOrg, obj)) {
                mainOrgId = (long) obj.getDynamicObject(mainOrg).getPkValue();
            }
            FieldControlRule fieldControlRule = SensitiveFiledUtil.getFieldControlRule(mainOrgId, this.fieldControlRules);
            boolean canExport = SensitiveFiledUtil.isCanExport(fieldControlRule, key);
            ListField listField = new ListField(key);
            listField.setSrcFieldProp((IDataEntityProperty) field);
            KeyValue kv = new KeyValue(key, val);
            // tryDeSensitiveValue decides, with the export permission for this key, whether the
            // value is written as is or in the form SensitiveArgs defines.
            val = (String) SensitiveFiledUtil.tryDeSensitiveValue(obj, kv, listField, val, canExport, this.sensitiveArgs, this.entityId);
            map.put("val", val);
        }

        map.put("style", style);
        map.put("val", val);
        return map;
    }

    /**
     * Builds "number##name" for one base-data object, or "" when it is empty. Person query fields
     * read their number and name fields from the HR person metadata.
     */
    private String getNumberNameBasedataValue(DynamicObject dy,IDataEntityProperty field) {
        if (ObjectUtils.isEmpty(dy)) {
            return "";
        }
        BasedataEntityType type = (BasedataEntityType) ((IBasedataField) field).getComplexType();
        Map<String, Object> bdMainProp = null;
        if (field instanceof IQueryProp) {
            //人员信息
            bdMainProp = MethodUtil.getHRPersonMainProp(type.getName());
        } else {
            //基础资料
            bdMainProp = MethodUtil.getBdMainProp(type.getName());
        }
        String nameField = (String) bdMainProp.get("name");
        String numberField = (String) bdMainProp.get("number");
        return dy.getString(numberField) + "##" + dy.getString(nameField);
    }

    /**
     * True only when the row's type has the main org property and the row references an org there.
     */
    private boolean containsMainOrg(String mainOrg, DynamicObject row) {
        IDataEntityType dataEntityType = row.getDataEntityType();
        return dataEntityType.getProperties().containsKey(mainOrg) && row.getDynamicObject(mainOrg) != null;
    }

    /**
     * Returns the name, the number or "number##name" of one referenced object according to
     * baseinfoformat. An empty object or an unrecognised format gives "".
     */
    private String assembleBasedataDisplayName(DynamicObject dy, IDataEntityProperty field, String baseinfoformat) {
        if (ObjectUtils.isEmpty(dy)) {
            return "";
        }
        String displayName = "";
        BasedataEntityType type = (BasedataEntityType) ((IBasedataField) field).getComplexType();
        Map<String, Object> bdMainProp = null;
        if (field instanceof IQueryProp) {
            //人员信息
            bdMainProp = MethodUtil.getHRPersonMainProp(type.getName());
        } else {
            //基础资料
            bdMainProp = MethodUtil.getBdMainProp(type.getName());
        }
        String nameField = (String) bdMainProp.get("name");
        String numberField = (String) bdMainProp.get("number");
        switch (baseinfoformat) {
            case "name":
                displayName = dy.getString(nameField);
                break;
            case "number":
                displayName = dy.getString(numberField);
                break;
            case "number_name":
                displayName = dy.getString(numberField) + "##" + dy.getString(nameField);
                break;
            default:
                break;
        }
        return displayName;
    }

    /**
     * Applies only to the two person query entities checked below. The second key segment "name"
     * or "number" is redirected to the person's own field. Other keys, and keys with no dot, come
     * back unchanged.
     */
    private String getHrPersonFieldKey(String key, Object prop) {
        String baseEntityId = ((IQueryProp) prop).getBaseEntityId();
        if ("hrpi_depempf7query".equalsIgnoreCase(baseEntityId)
                || "hrpi_employeef7query".equalsIgnoreCase(baseEntityId)) {
            //人员
            String[] split = key.split("\\.");
            // A key without a dot names the whole field and has no sub-field to redirect.
            if (split.length < 2) {
                return key;
            }
            if ("name".equalsIgnoreCase(split[1])) {
                key = split[0] + ".person.name";
            } else if ("number".equalsIgnoreCase(split[1])) {
                key = split[0] + ".person.number";
            }
        }
        return key;
    }

    /**
     * 将时间从秒数格式化为字符串
     */
    private String formatTimeStr(int time) {
        // Returns null for negative input, which formatValue treats as blank.
        if (time < 0) {
            return null;
        } else {
            // Splits seconds into h:m:s and wraps hours past a day. Example: 3725 gives 5 s, 62
            // min remaining, 2 min, 1 h, "01:02:05". 90000 gives hour 25 % 24 = 1, "01:00:00".
            int second = time % 60;
            time = time / 60;
            int minute = time % 60;
            time = time / 60;
            int hour = time % 24;
            return String.format("%02d:%02d:%02d", hour, minute, second);
        }
    }

    /**
     * Writes each leaf column's field key into the given row at its seq. Groups are flattened, so
     * only leaves appear.
     */
    private void createFieldNamesRow(List<KeyValue> captionList, int rowIndex) {
        for (int i = 0; i < captionList.size(); ++i) {
            KeyValue colInfo = captionList.get(i);
            if (colInfo.value instanceof KeyValue) {
                this.createFieldNamesRow((List) ((KeyValue) colInfo.value).value, rowIndex);
            } else {
                String key = colInfo.key;
                this.createHeaderCell(key, (Object[]) null, rowIndex, exportSheetStyle.getTextStyle(), colInfo.seq);
            }
        }

    }

    /**
     * Writes captions recursively and returns {depth, leafCount}. A group's caption is merged
     * across as many columns as it has leaves, and its children go on the next row. Example: a
     * group at seq 2 with three leaves is merged across columns 2–4 on rowIndex, and its leaves
     * sit on rowIndex+1.
     */
    private int[] createFieldTitleRow(List<KeyValue> captions, int rowIndex, Map<Integer, Integer> titleRowMergedRegionInfo) {
        // Depth starts at 1 for this row. Leaf count starts at 0 and grows by one per leaf and by
        // a child group's count.
        int[] depthAndLeafCount = new int[]{1, 0};

        for (int i = 0; i < captions.size(); ++i) {
            KeyValue colInfo = captions.get(i);
            FieldHeaderWriterFormat format = (FieldHeaderWriterFormat) colInfo.extend[0];
            if (!(colInfo.value instanceof KeyValue)) {
                // Records the row of each leaf so genHeader can later merge it down to the deepest
                // caption row.
                titleRowMergedRegionInfo.put(colInfo.seq, rowIndex);
                SXSSFCell cell = this.createHeaderCell((String) colInfo.value, colInfo.extend, rowIndex,
                        format.isMustInput() && exportSheetStyle.isTitleRowDefaultStyle() ? this.exportSheetStyle.getTitleMustInputStyle() : this.exportSheetStyle.getGlobalHeadCellStyle(), colInfo.seq);
                bindCellTip(sheet, cell, colInfo.seq, rowIndex, format.getComment());
                ++depthAndLeafCount[1];
            } else {
                this.createHeaderCell(((KeyValue) colInfo.value).key, colInfo.extend, rowIndex,
                        format.isMustInput() && exportSheetStyle.isTitleRowDefaultStyle() ? this.exportSheetStyle.getTitleMustInputStyle() : this.exportSheetStyle.getGlobalHeadCellStyle(), colInfo.seq);
                int col = colInfo.seq;
                int[] subDepthAndLeafCount = this.createFieldTitleRow((List) ((KeyValue) colInfo.value).value, rowIndex + 1, titleRowMergedRegionInfo);
                // Depth is the deepest child depth plus this row.
                if (depthAndLeafCount[0] < subDepthAndLeafCount[0] + 1) {
                    depthAndLeafCount[0] = subDepthAndLeafCount[0] + 1;
                }

                depthAndLeafCount[1] += subDepthAndLeafCount[1];
                // A group with a single leaf is not merged, because POI rejects one-cell merged
                // regions.
                if (subDepthAndLeafCount[1] > 1) {
                    this.addMergedRegion(rowIndex, rowIndex, col, col + Math.max(0, subDepthAndLeafCount[1] - 1));
                }
            }
        }

        // rowCount keeps the largest rowIndex reached at any recursion depth.
        if (this.rowCount < rowIndex) {
            this.rowCount = rowIndex;
        }

        return depthAndLeafCount;
    }

    /**
     * Merges the range and centres the top-left cell's style. That style may be shared with other
     * header cells, which then become centred as well. The top-left text and style are then copied
     * into the cell at (lastRow, firstCol).
     */
    private void addMergedRegion(int firstRow, int lastRow, int firstCol, int lastCol) {
        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        this.sheet.addMergedRegion(cellRange);
        Cell cell = this.sheet.getRow(firstRow).getCell(firstCol);
        CellStyle firstCellStyle = cell.getCellStyle();
        // The style object is changed in place, not cloned.
        firstCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        firstCellStyle.setAlignment(HorizontalAlignment.CENTER);
        int colStart = cellRange.getFirstColumn();
        Row titleRow = CellUtil.getRow(firstRow, this.sheet);
        Cell cellUp = titleRow.getCell(colStart);
        String val = cellUp.getStringCellValue();
        CellStyle cellStyle = cellUp.getCellStyle();
        // For a vertical merge this fills the bottom cell of the first column with the same
        // caption. For a single-row merge it creates the same cell again with the same value and
        // style.
        Row row = CellUtil.getRow(lastRow, this.sheet);
        cell = row.createCell(firstCol);
        cell.setCellValue(val);
        cell.setCellStyle(cellStyle);
    }

    /**
     * Writes a header string and widens the column to fit it. colWidth is always 0, so the width
     * depends only on the caption length.
     */
    private SXSSFCell createHeaderCell(String caption, Object[] extend, int rowIndex, CellStyle cellStyle, int columnIndex) {
        int colWidth = 0;

        SXSSFCell cell = this.createCell(this.wb, this.getRow(this.sheet, rowIndex), columnIndex, cellStyle);
        cell.setCellValue(caption);

        // Width is 2 × 256 × max(length, 8) units, capped at 30720. Example: a 5-character caption
        // gives 256 × 8 × 2 = 4096. A 70-character caption would give 35840, which is capped at
        // 30720.
        this.sheet.setColumnWidth(columnIndex, Math.min(256 * Math.max(colWidth / 8, Math.max(caption.length(), 8)) * 2, 30720));

        return cell;
    }

    /**
     * Applies default column styles leaf by leaf in tree order, sharing one counter so that nested
     * leaves get the next column numbers.
     */
    private void setDefaultColumnStyle(List<KeyValue> captionList, String mainEntityName, AtomicInteger column) {
        for (int i = 0; i < captionList.size(); ++i) {
            KeyValue colInfo = captionList.get(i);
            if (colInfo.value instanceof KeyValue) {
                this.setDefaultColumnStyle((List) ((KeyValue) colInfo.value).value, mainEntityName, column);
            } else {
                setDcStyle(colInfo, mainEntityName, column);
            }
        }

    }

    /**
     * Picks the default column style from the property type: date, datetime and time get their
     * custom formats, decimals get their scale, and anything else gets the text style.
     */
    private void setDcStyle(KeyValue colInfo, String mainEntityName, AtomicInteger column) {
        // The lookup uses the caption key as it stands. A key with no matching entry in fields
        // falls through to the text style.
        IDataEntityProperty property = this.fields.get(colInfo.key);
        if (property instanceof DateProp) {
            this.sheet.setDefaultColumnStyle(column.get(), this.exportSheetStyle.getDateCusStyle("date", mainEntityName, property.getName()));
        } else if (property instanceof DateTimeProp) {
            this.sheet.setDefaultColumnStyle(column.get(), this.exportSheetStyle.getDateCusStyle("datetime", mainEntityName, property.getName()));
        } else if (property instanceof TimeProp) {
            this.sheet.setDefaultColumnStyle(column.get(), this.exportSheetStyle.getDateCusStyle("time", mainEntityName, property.getName()));
        } else if (property instanceof DecimalProp) {
            Map<String, Object> dataMap = Maps.newHashMap();
            dataMap.put("scale", ((DecimalProp) property).getScale());
            this.sheet.setDefaultColumnStyle(column.get(), this.exportSheetStyle.getDecimalStyle(wb, dataMap));
        } else {
            this.sheet.setDefaultColumnStyle(column.get(), this.exportSheetStyle.getTextStyle());
        }

        // The counter advances once per leaf, whatever the style, so column numbering stays
        // aligned with the leaf order.
        column.getAndIncrement();
    }

}
