/*
 * Builds an Excel import or export template for a template configuration record, uploads it to the
 * temporary file cache and returns its URL. The three public entry points load or receive the
 * record and all call gen. gen returns an uploaded custom template attachment if there is one.
 * Otherwise it may open a downloaded description workbook as the base, builds the header formats,
 * lets plugins see them, and passes a streaming workbook to writerExcel. writerExcel lays out
 * sheets by the record's entitytype and fills sample rows through writeTplData, then
 * saveAndUploadFile writes, disposes and closes the workbook before gen deletes the downloaded
 * base file.
 */
package kd.hr.impt.business.template;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.GenExportTplHeaderWriter;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.UserImportPluginUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * 动态数据模板生成入口类
 */
public class ExcelTemplateGenerate {

	/**
	 * Used only by saveAndUploadFile, to log the temp path, the file name and the cache URL, and
	 * to log errors from the final cleanup.
	 */
	private static final Log log = LogFactory.getLog(ExcelTemplateGenerate.class);

	/**
	 * 生成加成模版(带参数条件Map)
	 * @param view 当前界面对象
	 * @param conditionDataMap 引入条件
	 * @param userCustomDatas 用户自定义数据
	 */
	@ExcludeFromJacocoGeneratedReport
	public static String genExtentTpl(IFormView view, Map<String,Map<String, DynamicObject[]>> conditionDataMap, Map<String, List<Map<Integer,Map<String, Object>>>> userCustomDatas) throws Exception {
		Object tplId = view.getFormShowParameter().getCustomParam("tplId");
		// The map holds the keys that gen reads later (importPlugin, extParam) and those passed on
		// to ExportWriterBuilder.build; with no "source" or "sheetTplUrl" entry, this path never
		// uses preview styling and always looks for a description-sheet attachment.
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
		map.put("tplId",tplId);
		map.put("formId",view.getFormShowParameter().getCustomParam("formId"));
		map.put("appId",view.getFormShowParameter().getAppId());
		map.put("importPlugin", view.getFormShowParameter().getCustomParam("importPlugin"));
		map.put("extParam", view.getFormShowParameter().getCustomParam("extParam"));
		// The template record is loaded from hies_diaetplconf by the tplId taken from the show
		// parameters.
		DynamicObject tpl = BusinessDataServiceHelper.loadSingle(map.get("tplId"),"hies_diaetplconf");
		return gen(tpl, map, conditionDataMap, userCustomDatas);
	}

	/**
	 * With no user custom data, writeTplData can fill sample rows only from conditionDataMap, and
	 * only for import templates.
	 */
	@ExcludeFromJacocoGeneratedReport
	public static String genStandardTpl(Map<String, Object> map,Map<String,Map<String, DynamicObject[]>> conditionDataMap) throws Exception{
		DynamicObject tpl = BusinessDataServiceHelper.loadSingle(map.get("tplId"),"hies_diaetplconf");
		return gen(tpl, map, conditionDataMap, null);
	}

	/**
	 * No condition or custom data is passed, so no sample rows are written; preview styling still
	 * depends on mapParam holding source "preView".
	 */
	public static String genPreView(DynamicObject tpl, Map<String, Object> mapParam) throws Exception{
		return gen(tpl, mapParam, null, null);
	}

	/**
	 * 生成动态通用模板
	 */
	private static String gen(DynamicObject tpl, Map<String, Object> mapParam, Map<String,Map<String, DynamicObject[]>> conditionDataMap, Map<String, List<Map<Integer,Map<String, Object>>>> userCustomDatas) throws Exception{
		// A custom template uploaded on the record wins: the first attachment's URL is returned
		// and nothing is generated.
		List<Map<String, Object>> attachment = AttachmentServiceHelper.getAttachments("hies_diaetplconf", tpl.getPkValue(),"attpanelapcustomtpl");
		if(CollectionUtils.isNotEmpty(attachment)){
			return (String)attachment.get(0).get("url");
		}
		String localPath = null;
		// A sheetTplUrl containing "configKey" is downloaded as the base workbook; otherwise the
		// first description-sheet attachment, if any, is downloaded, and the generated sheets are
		// created in the same workbook as its existing sheets.
		String sheetTplUrl = (String)mapParam.get("sheetTplUrl");
		XSSFWorkbook templateWorkbook = null;
		if(!StringUtils.isEmpty(sheetTplUrl) && sheetTplUrl.contains("configKey")){
			localPath = ImportFileUtil.downloadTempFile(sheetTplUrl);
		} else {
			attachment = AttachmentServiceHelper.getAttachments("hies_diaetplconf", tpl.getPkValue(),"attpanelapdescsheet");
			if(CollectionUtils.isNotEmpty(attachment)){
				localPath = ImportFileUtil.downloadAttachPanelFileToDisk((String)attachment.get(0).get("url"));
			}
		}
		if (StringUtils.isNotEmpty(localPath)){
			templateWorkbook = new XSSFWorkbook(localPath);
		}
		QFilter[] qFilters = null;
		// The system parameter record is loaded with no filter and handed to the header builder
		// together with the template.
		DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
		String templatePlugins = tpl.getString("plugin");
		List<String> tplAllEntitys = MethodUtil.getTplAllEntitys(tpl);
		// 模板插件
		List<HRImportPlugin> hrTemplatePlugin = UserImportPluginUtil.getHRImportPlugin((String)mapParam.get("importPlugin"), templatePlugins, null, (String)mapParam.get("extParam"), null, tplAllEntitys);
		ExportWriterBuilder builder = new ExportWriterBuilder();
		mapParam.put("userPlugins",hrTemplatePlugin);
		List<ExportHeaderWriterFormat> headerWriterFormats = builder.build(tpl, sysparam,mapParam);
		// 创建header前触发
		BeforeCreateHeaderColumnEventArgs args= new BeforeCreateHeaderColumnEventArgs((String)mapParam.get("extParam"));
		args.setHeaderWriterFormats(headerWriterFormats);
		HRImpPluginEngine.fireImptPluginEvent(hrTemplatePlugin, "beforeCreateHeaderColumn", args);
		boolean isPreView = "preView".equalsIgnoreCase((String)mapParam.get("source")) ;
		// The streaming workbook keeps a window of 5000 rows in memory and flushes older rows to
		// compressed temp files; when a base workbook was opened, its sheets are kept.
		SXSSFWorkbook wb = templateWorkbook != null ? new SXSSFWorkbook(templateWorkbook, 5000) : new SXSSFWorkbook(5000);
		wb.setCompressTempFiles(true); // temp files will be gzipped
		// Preview styling also reads the fieldstyle and fieldmerge entries from mapParam.
		ExportSheetStyle styles = isPreView ? ExcelStyleUtil.getPreViewExportSheetStyle(tpl, wb, (String)mapParam.get("fieldstyle"), (String)mapParam.get("fieldmerge")) : ExcelStyleUtil.getExportSheetStyle(tpl, wb);
		try {
			writerExcel(conditionDataMap,userCustomDatas,headerWriterFormats, tpl, wb,styles,mapParam);
		} catch (Exception e) {
			// saveAndUploadFile and the lines below release the workbook and the downloaded file; a failed write
			// releases them here.
			wb.dispose();
			wb.close();
			if (StringUtils.isNotEmpty(localPath)){
				ImportFileUtil.deleteLocalTempFile(localPath);
			}
			throw e;
		}
		// On success the workbook is closed inside saveAndUploadFile, so only the downloaded base
		// file is left to delete here.
		String uploadFilePath = saveAndUploadFile(wb,tpl,mapParam);
		if (StringUtils.isNotEmpty(localPath)){
			//删除缓存文件
			ImportFileUtil.deleteLocalTempFile(localPath);
		}
		return uploadFilePath;
	}

	/**
	 * Indexed 0 to 25, so index 0 is "A".
	 */
	private static final String[] COLUMN_LETTERS = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};

	/**
	 * 获取excel列名
	 */
	public static String getColumnLabel(int columnNo) {
		// Converts a 1-based column number to Excel letters. For 28: remainder 2 appends "B", then
		// (28-2)/26-1 = 0 appends "A", then -1 stops, and reversing gives "AB". For 26, remainder
		// 0 appends "Z", and (26-26)/26-1 = -1 stops at once.
		StringBuilder sb = new StringBuilder(5);
		int remainder = columnNo % 26;
		if (remainder == 0) {
			sb.append('Z');
			remainder = 26;
		} else {
			sb.append(COLUMN_LETTERS[remainder-1]);
		}
		// From here on columnNo is 0-based, which is why the loop indexes COLUMN_LETTERS without
		// subtracting 1; for 703 the digits are A, A, A, giving "AAA".
		while ((columnNo = (columnNo - remainder)/26 - 1) > -1) {
			remainder = columnNo % 26;
			sb.append(COLUMN_LETTERS[remainder]);
		}
		return sb.reverse().toString();
	}

	private static SXSSFWorkbook writerExcel(Map<String,Map<String, DynamicObject[]>> conditionDataMap, Map<String, List<Map<Integer,Map<String, Object>>>> userCustomDatas, List<ExportHeaderWriterFormat> headerWriterFormats, DynamicObject tpl, SXSSFWorkbook wb, ExportSheetStyle styles,Map<String, Object> mapParam)
			throws ParseException {
		String tmpltype = tpl.getString("tmpltype");//模板类型 标准模板/引出模板
		String entitytype = tpl.getString("entitytype");//维度
		boolean existMergeCol = false;
		List<ExportDataWriterFormat> dataWriterFormats = new ArrayList<>(headerWriterFormats.size());
		// SE and MESS put every entity on one sheet that shares a single hidden dropdown sheet;
		// MEMS gives each format its own sheet; any other entitytype leaves the workbook
		// unchanged.
		if ("SE".equals(entitytype) || "MESS".equals(entitytype)) {
			int headerTotalOffset = 0;
			String name = tpl.getString("entity.name");
			name = HIESUtil.getLegalSheetName(name,tmpltype);
			name = MethodUtil.checkSheetRepeatName(name, name, 0, wb);
			SXSSFSheet sheet = wb.createSheet(name);
			wb.setActiveSheet(wb.getSheetIndex(sheet));
			// The dropdown sheet name is the main sheet name without hyphens, checked against
			// existing sheets, suffixed with "DDM" and then made legal.
			String dropName = name.replace("-", "");
			dropName = MethodUtil.checkSheetRepeatName(dropName, dropName, 0, wb) + "DDM";
			dropName = HIESUtil.getLegalSheetName(dropName,tmpltype);
			SXSSFSheet dropdownSheet = wb.createSheet(dropName);
			// For MESS import templates, if any entity has fields with import descriptions, every
			// entity is marked as having them.
			if ("MESS".equals(entitytype) && "IMPT".equalsIgnoreCase(tmpltype)) {
				dealHasFieldimportdesc(headerWriterFormats);
			}
			//合并列
			for (ExportHeaderWriterFormat format : headerWriterFormats) {
				if (styles.isExistMergeCol(format.getEnityName())) {
					existMergeCol = true;
					break;
				}
			}
			for (ExportHeaderWriterFormat format : headerWriterFormats) {
				ExportDataWriterFormat dataWriterFormat = new ExportDataWriterFormat();
				dataWriterFormat.setEnityName(format.getEnityName());
				dataWriterFormat.setMainEntity(format.isMainEntity());
				dataWriterFormat.setEntryentity(format.isEntryentity());
				if( existMergeCol){
					format.setDropDownStartIndex(format.getDropDownStartIndex() + 1);
				}
				// Only import formats are added to dataWriterFormats; for export templates the
				// list stays empty, so writeTplData writes no rows.
				if ("IMPT".equalsIgnoreCase(tmpltype)) {
					// headerTotalOffset is passed through successive writeHeader calls so each
					// entity's columns continue after the previous one's, and its final value sets
					// the sheet dimension.
					headerTotalOffset = GenImportTplHeaderWriter.writeHeader(wb, sheet, dropdownSheet, styles, format, headerTotalOffset, tpl, dataWriterFormat,existMergeCol);
					dataWriterFormats.add(dataWriterFormat);
				}else {//引出
					headerTotalOffset = GenExportTplHeaderWriter.writeHeader(wb, sheet,  styles, format, headerTotalOffset, null, dataWriterFormat,existMergeCol);
				}
				dataWriterFormat.setF7BdWriteFormats(format.getF7BdWriteFormats());
				// MESS passes the entity display name to the base data header writer; SE passes
				// null.
				String entityDisplayName = "MESS".equals(entitytype) ? format.getDisplayName() : null;
				GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, entityDisplayName, format.getF7BdWriteFormats(), styles);
				for (ExportHeaderWriterFormat subEntryWriteFormat : format.getNext()) {
					GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, entityDisplayName, subEntryWriteFormat.getF7BdWriteFormats(), styles);
				}
			}
			// The dropdown sheet is hidden only after every header has written to it.
			wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);
			writeTplData(sheet, styles,tpl, conditionDataMap, userCustomDatas, dataWriterFormats,existMergeCol);

			CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
			// With headerTotalOffset 28 and 10 physical rows, the dimension ref becomes "A1:AB10".
			ctSheet.getDimension().setRef("A1" + ":"+ getColumnLabel(headerTotalOffset) + sheet.getPhysicalNumberOfRows());
			return wb;
		} else if ("MEMS".equals(entitytype)) {
			// pos makes only the first entity sheet the active sheet.
			int pos=0;
			for (ExportHeaderWriterFormat format : headerWriterFormats) {
				int headerTotalOffset = 0;
				String displayName = format.getDisplayName();
				displayName = HIESUtil.getLegalSheetName(displayName,tmpltype);
				// existMergeCol is never reset in this loop, so once a format has merge columns
				// every later format is shifted as well.
				if (styles.isExistMergeCol(format.getEnityName())) {
					existMergeCol = true;
				}
				displayName = MethodUtil.checkSheetRepeatName(displayName, displayName, 0, wb);
				SXSSFSheet sheet = wb.createSheet(displayName);
				if(pos == 0){
					wb.setActiveSheet(wb.getSheetIndex(sheet));
				}
				pos++;
				ExportDataWriterFormat dataWriterFormat = new ExportDataWriterFormat();// 记录每个实体模版配置的数据
				dataWriterFormat.setEnityName(format.getEnityName());
				dataWriterFormat.setMainEntity(format.isMainEntity());
				dataWriterFormat.setEntryentity(format.isEntryentity());
				if(!format.isMainEntity()){
					// Non-main entities start their dropdown columns at index 5, or 6 when merge
					// columns are present.
					format.setDropDownStartIndex(5);
				}
				if( existMergeCol){
					format.setDropDownStartIndex(format.getDropDownStartIndex() + 1);
				}
				if ("IMPT".equalsIgnoreCase(tmpltype)) {
					// In MEMS each import sheet gets its own hidden dropdown sheet, named in the
					// same way as in the single-sheet case.
					String dropdownSheetName = displayName.replace("-", "");
					dropdownSheetName = MethodUtil.checkSheetRepeatName(dropdownSheetName, dropdownSheetName, 0, wb)  + "DDM";
					dropdownSheetName = HIESUtil.getLegalSheetName(dropdownSheetName,tmpltype);
					SXSSFSheet dropdownSheet = wb.createSheet(dropdownSheetName);

					headerTotalOffset = GenImportTplHeaderWriter.writeHeader(wb, sheet, dropdownSheet, styles, format, headerTotalOffset, tpl, dataWriterFormat, existMergeCol);
					dataWriterFormats.add(dataWriterFormat);
					wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);//sheet页隐藏
					// Only the main entity's sheet is filled, and it receives the formats
					// collected so far, so only entities ordered before the main one, plus the
					// main one, can contribute rows.
					if(format.isMainEntity()){
						//主实体写入模板数据
						writeTplData(sheet, styles,tpl, conditionDataMap, userCustomDatas, dataWriterFormats,existMergeCol);
					}
				}else {//引出
					headerTotalOffset = GenExportTplHeaderWriter.writeHeader(wb, sheet,  styles, format, headerTotalOffset, null, dataWriterFormat, existMergeCol);
				}
				dataWriterFormat.setF7BdWriteFormats(format.getF7BdWriteFormats());
				CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
				ctSheet.getDimension().setRef("A1" + ":"+ getColumnLabel(headerTotalOffset) + sheet.getPhysicalNumberOfRows());
			}
			// Base data headers are written in a second pass, after every entity sheet and
			// dropdown sheet has been created.
			for (ExportHeaderWriterFormat format : headerWriterFormats) {
				GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, format.getDisplayName(), format.getF7BdWriteFormats(), styles);
				for (ExportHeaderWriterFormat subEntryWriteFormat : format.getNext()) {
					GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, format.getDisplayName(), subEntryWriteFormat.getF7BdWriteFormats(), styles);
				}
			}
		}
		return wb;
	}

	/**
	 * 根据引入条件 or 用户自定义  填充模板数据
	 */
	@ExcludeFromJacocoGeneratedReport
	private static void writeTplData(SXSSFSheet sheet, ExportSheetStyle styles, DynamicObject tpl, Map<String, Map<String, DynamicObject[]>> conditionDataMap, Map<String, List<Map<Integer, Map<String, Object>>>> userCustomDatas, List<ExportDataWriterFormat> dataWriterFormats, boolean existMergeCol) throws ParseException {
		// Data rows start at index 5, or 6 when a merge-column header row sits above them.
		int currentRowNumber = 5;
		if ( existMergeCol) {
			currentRowNumber += 1;
		}
		// Non-empty user custom data takes priority and conditionDataMap is then ignored. Each
		// entity writes from the same start row, because currentRowNumber is never advanced.
		if (userCustomDatas != null && userCustomDatas.size() > 0) {
			for (ExportDataWriterFormat format : dataWriterFormats) {
				List<Map<Integer,Map<String, Object>>> entityDatas = userCustomDatas.get(format.getEnityName());
				if(CollectionUtils.isNotEmpty(entityDatas)){
					ExportByTplDataWriter dataWriter = new ExportByTplDataWriter(sheet,entityDatas);
					dataWriter.write(currentRowNumber);
				}
			}
		} else if(conditionDataMap != null && conditionDataMap.size() > 0){
			for (ExportDataWriterFormat format : dataWriterFormats) {
				Map<String, DynamicObject[]> entityfields = conditionDataMap.get(format.getEnityName());
				if(entityfields != null && entityfields.size() > 0){
					// The format's field map is trimmed in place before conversion, so the
					// converter sees only fields that the condition data can fill.
					removeNoNeedFillFields(format, entityfields);
					List<DynamicObject> objects  = composeEntityData( entityfields, format.getEnityName());
					List<Map<Integer,Map<String, Object>>> tempDatas = new LinkedList<>();
					ExportTplDataConvertParam convertParam = new ExportTplDataConvertParam(objects.toArray(new DynamicObject[0]), format, styles, tpl,null, null,false);
					ExportTplDataConverter.convert(convertParam,tempDatas);
					ExportByTplDataWriter dataWriter = new ExportByTplDataWriter(sheet,tempDatas);
					dataWriter.write(currentRowNumber);
				}
			}
		}
	}

	@ExcludeFromJacocoGeneratedReport
	private static List<DynamicObject> composeEntityData(Map<String, DynamicObject[]> data, String entityId) {
		List<DynamicObject> list = new LinkedList<>();
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
		Iterator<Map.Entry<String,DynamicObject[]>> iterator = data.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String,DynamicObject[]> entry = iterator.next();
			DynamicObject[] entityRows = entry.getValue();
			for(DynamicObject row : entityRows){
				DynamicObject dynamicObject = helper.generateEmptyDynamicObject();
				dynamicObject.set(entry.getKey(), row);
				list.add(dynamicObject);
			}
		}
		return list;
	}

	/**
	 * 移除无需填充数据的字段，并清空下级分录的字段
	 */
	@ExcludeFromJacocoGeneratedReport
	private static ExportDataWriterFormat removeNoNeedFillFields(ExportDataWriterFormat format,Map<String, DynamicObject[]> entityFields){
		// Keeps only basedata fields whose key, or the second part of a dotted key, appears in
		// entityFields. A field "org.name" stays if entityFields has "org" or "name". Every
		// non-basedata field is removed, and all lower entry levels lose their fields.
		Map<String, Map<String, Object>> fields = format.getFields();
		Iterator<Map.Entry<String, Map<String, Object>>> iterator = fields.entrySet().iterator();
		while (iterator.hasNext()) {
			boolean noNeedFill = true;
			Map.Entry<String, Map<String, Object>> next = iterator.next();
			Map<String, Object> attributes = next.getValue();
			String type = (String)attributes.get("InputType");
			if("basedata".equalsIgnoreCase(type)){
				String[] split = next.getKey().split("\\.");
				if(split.length > 1 && entityFields.containsKey(split[1]) || entityFields.containsKey(split[0])){
					noNeedFill = false;
				}
			}
			if(noNeedFill) iterator.remove();
		}
		clearEntry(format.getNext());
		return format;
	}
	@ExcludeFromJacocoGeneratedReport
	private static void clearEntry(List<ExportDataWriterFormat> nextFormats){
		for(ExportDataWriterFormat format : nextFormats){
			format.getFields().clear();
			if(CollectionUtils.isNotEmpty(format.getNext())){
				clearEntry(format.getNext());
			}
		}

	}


	private static String saveAndUploadFile(SXSSFWorkbook book, DynamicObject tpl, Map<String, Object> map)
			throws IOException {
		File temp = null;
		// The temp file gets a random UUID name, so concurrent generations do not collide.
		temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
		log.info("saveAndUploadFile_temp.path="+temp.getPath());
		try (OutputStream fos = new FileOutputStream(temp)) {
			// The input stream is opened on the same file before anything is written, but it is
			// read only by saveAsFullUrl, after book.write has finished.
			try (FileInputStream fis = new FileInputStream(temp)) {
				book.write(fos);
				// The workbook is disposed and closed right after writing; the finally block does
				// the same again, so the streaming temp files are released even when a later step
				// throws.
				book.dispose();
				book.close();
				LocalDate now = LocalDate.now();
				Object source = map.get("source");
				String tmpltype = tpl.getString("tmpltype");
				String fileName;
				// Only an export template in preview gets the export-data prefix; every other case
				// gets the data-template prefix.
				if("preView".equals(source) && TemplateTypeEnum.EXPT.getCode().equals(tmpltype)){
					fileName = ResManager.loadKDString("引出数据_", "ExcelTemplateGenerate_0", "hrmp-hies-import");
				}else {
					fileName = ResManager.loadKDString("数据模板_", "ExcelTemplateGenerate_1", "hrmp-hies-import");
				}
				String name = tpl.getString("name");
				String tplSource = tpl.getString("source");
				// For full-source templates, the last underscore-separated part of the name is
				// replaced by the entity number. The name "A_B_C" with number "emp" becomes
				// "A_B_emp", and with no entity it becomes "A_B_".
				if ("full".equals(tplSource)) {
					DynamicObject dynamicObject = tpl.getDynamicObject("entity");// 实体
					String number = Objects.nonNull(dynamicObject) ? dynamicObject.getString("number") : "";
					List<String> stringList = Lists.newArrayList(StringUtils.split(name, "_"));
					stringList.remove(stringList.size() - 1);
					name = Joiner.on("_").join(stringList) + "_" + number;
				}
				// The month and day are appended as MMdd, so on March 5 the name "A_B_emp" becomes
				// prefix + "A_B_emp_0305.xlsx", before characters matching SpecCharPattern are
				// stripped.
				fileName += name.concat("_").concat(String.format("%02d%02d", now.getMonthValue(),now.getDayOfMonth())).concat(".xlsx");
				fileName = HIESConstant.SpecCharPattern.matcher(fileName).replaceAll("");
		        log.info("saveAndUploadFile_fileName="+fileName);
				TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
				String url = tempFileCache.saveAsFullUrl(fileName, fis, 60);
		        log.info("saveAndUploadFile_url="+url);
				return url;
			}
		} finally {
			// The local temp file is deleted whatever the outcome, and an IOException raised
			// during cleanup is only logged, so it never replaces the returned URL or the original
			// exception.
			try {
				if (book != null) {
					book.dispose();
					book.close();
				}
				if(temp != null) {
					ImportFileUtil.deleteLocalTempFile(temp.getPath());
				}
			} catch (IOException e) {
				log.error(e);
			}
		}
	}

	public static void dealHasFieldimportdesc(List<ExportHeaderWriterFormat> headerWriterFormats){
		// 只要有一个实体存在配置说明的字段，就全部标记为存在；全部为false的都直接返回
		AtomicBoolean hasFieldimportdesc = new AtomicBoolean(false);
		// An AtomicBoolean serves as a mutable flag that the lambda can set, because a local
		// boolean captured there must be effectively final.
		headerWriterFormats.forEach(format -> {
			if (format.isHasFieldimportdesc()) {
				hasFieldimportdesc.set(true);
			}
		});
		if (hasFieldimportdesc.get()) {
			headerWriterFormats.forEach(format -> {
				format.setHasFieldimportdesc(true);
			});
		}
	}
}
