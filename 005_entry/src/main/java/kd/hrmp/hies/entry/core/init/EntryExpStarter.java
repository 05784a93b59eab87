/*
 * Holds the state of one entry export and runs it. Callers fill the fields through setters, then
 * call start. start fires plugin events, builds the header columns from pageParams and the format
 * settings, and configures an EntryExcelTemplateGenerator with this object, the header, the
 * plugins and the permitted orgs. It then generates the file and caches the result map, with its
 * url and elapsed seconds, under the task's EXPORT result path in the "hies" cache. The request
 * context, form view, custom params and plugin list are excluded from JSON output by both Jackson
 * and fastjson annotations.
 */
package kd.hrmp.hies.entry.core.init;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.business.template.EntryExcelTemplateGenerator;
import kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextDto;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginEngine;

public class EntryExpStarter {

	private static final Log LOGGER = LogFactory.getLog(EntryExpStarter.class);

	@JsonIgnore
	@JSONField(serialize=false)
	private RequestContext rc;
	
	private int totalRow;

	private String downLoadFileName;

	private String sheetName;

	/**
	 * start derives its own local entryKey and entityId from pageParams, and inside start those
	 * locals shadow the fields.
	 */
	private String entryKey;
	/**
	 * 实体标识
	 */
	private String entityId;

	/**
	 * 任务id
	 */
	private String taskId;

	/**
	 * 开始时间
	 */
	private long startTime;

	/**
	 * 结束时间
	 */
	private long endTime;
	/**
	 * 默认模板类型:current(单据体当前数据)
	 */
	private String tplType = "current";

	/**
	 * 表单视图对象
	 */
	@JsonIgnore
	@JSONField(serialize=false)
	private IFormView formView;

	/**
	 * 默认基础资料字段显示格式
	 */
	private String defaultBaseinfoformat = "number_name";

	/**
	 * 显示的基础资料sheet
	 */
	private Set<String> displayBdSheets;

	/**
	 * 导出选项
	 */
	private Map<String, Object> extOption = new HashMap<>(16);

	/**
	 * 特殊字段文本格式
	 */
	private Map<String, String> f7formatCfg = Maps.newHashMapWithExpectedSize(6);

	/**
	 * 从页面获取的参数，根据需求进行定制使用
	 */
	private Map<String, Object> pageParams;

	/**
	 * 自定义参数: 用于自定义临时参数存储...
	 */
	@JsonIgnore
	@JSONField(serialize=false)
	private ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>(16);

	/**
	 * The same list object is handed to the generator under "userPlugins", so plugins set here
	 * take part in generation.
	 */
	@JsonIgnore
	@JSONField(serialize=false)
	private List<HREntryExportPlugin> userPluginInstances = new LinkedList<>();

	public List<HREntryExportPlugin> getUserPluginInstances() {
		return userPluginInstances;
	}

	public void setUserPluginInstances(List<HREntryExportPlugin> userPluginInstances) {
		this.userPluginInstances = userPluginInstances;
	}

	public RequestContext getRc() {
		return rc;
	}

	public void setRc(RequestContext rc) {
		this.rc = rc;
	}

	public Set<String> getDisplayBdSheets() {
		return displayBdSheets;
	}

	public void setDisplayBdSheets(Set<String> displayBdSheets) {
		this.displayBdSheets = displayBdSheets;
	}

	/**
	 * Returns the live map, so callers' changes apply directly to this export's options.
	 */
	public Map<String, Object> getExtOption() {
		return extOption;
	}

	public void setExtOption(Map<String, Object> extOption) {
		this.extOption = extOption;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public IFormView getFormView() {
		return formView;
	}

	public void setFormView(IFormView formView) {
		this.formView = formView;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	public int getTotalRow() {
		return totalRow;
	}

	public void setTotalRow(int totalRow) {
		this.totalRow = totalRow;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getDownLoadFileName() {
		return downLoadFileName;
	}

	public void setDownLoadFileName(String downLoadFileName) {
		this.downLoadFileName = downLoadFileName;
	}

	public Map<String, Object> getPageParams() {
		return pageParams;
	}

	public void setPageParams(Map<String, Object> pageParams) {
		this.pageParams = pageParams;
	}

	/**
	 * Returns the live concurrent map used for temporary plugin data.
	 */
	public ConcurrentHashMap<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
		this.customParams = customParams;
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

	public String getTplType() {
		return tplType;
	}

	public void setTplType(String tplType) {
		this.tplType = tplType;
	}

	/**
	 * Preconditions: pageParams, formView and startTime must be set first. pageParams is read
	 * directly for formId and ServiceAppId, and an unset startTime of 0 would make timeRemaining
	 * the whole epoch time in seconds.
	 */
	public void start() throws Exception {
		LOGGER.info("expStart_start.");
		try {
			AfterInitContextDto dto = new AfterInitContextDto(this);
			// Fired before any field is read below, so values plugins set on this starter here are
			// the ones the export uses.
			UserEntryExportPluginEngine.fireUserPluginEvent(this, "afterInitContext", dto);

			// The header depends on pageParams, formView, defaultBaseinfoformat and f7formatCfg,
			// all taken from this object's current state.
			List<KeyValue> expHeader = ExportEntryDataHelper.getExpHeader(pageParams, formView, defaultBaseinfoformat, f7formatCfg);

			String entryKey = ExportEntryDataHelper.getEntryKey(pageParams);
			String entityId = (String)pageParams.get("formId");
			BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs(this);
			args.setFieldCaptions(expHeader);
			args.setEntryKey(entryKey);
			// Fired after the header is built and before expHeader reaches the generator, giving
			// plugins the captions and entry key.
			UserEntryExportPluginEngine.fireUserPluginEvent(this, "beforeCreateHeaderColumn", args);
			// Looks up the permitted orgs for formId within the ServiceAppId app; the result is
			// passed to the generator below.
			HasPermOrgResult hasPermOrg = ImportServiceHelper.getEntityHasPermOrg(entityId, (String)pageParams.get("ServiceAppId"));

			Map<String, Object> mapParam = Maps.newHashMapWithExpectedSize(2);
			mapParam.put("userPlugins", this.userPluginInstances);
			// Marks the generator run as an export through OprType.EXPORT.
			mapParam.put("source", OprType.EXPORT.getValue());

			//导出Excel
			EntryExcelTemplateGenerator exporter = new EntryExcelTemplateGenerator(ExportEntryDataHelper.getEntryName(entryKey, formView.getModel()), expHeader,
					true, entityId, this.getDownLoadFileName(), formView);
			// The generator receives a reference back to this starter and so has access to its
			// state.
			exporter.setEntryExpStarter(this);

			// The style is built against the generator's own workbook, so the generator must be
			// constructed first.
			exporter.setExportSheetStyle(ExcelStyleUtil.getGlobalSheetStyle(Sets.newHashSet(entityId), exporter.getWb()));

			exporter.setEntryKey(entryKey);
			exporter.setMapParam(mapParam);
			exporter.setHasPermOrg(hasPermOrg);
			Map<String, Object> result = exporter.genExportExcel(entryKey, pageParams, formView);

			LOGGER.info("HREntryExportPlugin download url:{}", result.get("url"));
			this.setEndTime(System.currentTimeMillis());

			result.put("url", result.get("url"));
			// Elapsed whole seconds, truncated by integer division: an endTime 12,750 ms after
			// startTime stores 12.
			result.put("timeRemaining", (this.endTime - this.startTime) / 1000L);
			IHRAppCache cache = HRAppCache.get("hies");
			String taskCachePath = MethodUtil.getTaskCachePath(this.taskId, ImportCacheKeyType.EXPORT, "result");
			// Nothing is cached if an earlier step throws, so the result path is only written
			// after a successful generation.
			cache.put(taskCachePath, result);

		} catch (Throwable exception) {
			// Logs and rethrows the original throwable unchanged, leaving error handling to the
			// caller.
			LOGGER.error("EntryExport_Exception:", exception);
			throw exception;
		}
	}

}
