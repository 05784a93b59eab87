/*
 * Customizes an HR list export by changing its confirm message and rewriting exported values at
 * two stages. After records are queried, it suffixes each record's number and its property at
 * index 1. Just before rows are written, it suffixes each row's third cell. The header and
 * primary-key hooks only read or delegate.
 */
package kd.hr.expt.formplugin.plugindemo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

@SuppressWarnings("unused")
public class DemoExportByListPlugin extends HRDataBaseList implements HRExportPlugin {

	public static final String ENTITY_NAME = "jnc_course";
	public static final String ENTITY_FIELD = "textfield";
	public static final String CUS_FIELD = "cusfield";
	public static final String CONTROL_FLAG = "controlFlag";

	@Override
	public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
		HRExportPlugin.super.beforeShowConfirmMessage(args);
		// Runs after the default handling, so the added text wraps whatever tips and description
		// the default set.
		args.setTips("demo" + args.getTips());
		args.setEntityNameDesc(args.getEntityNameDesc() + "demo");
	}

	@Override
	public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
		List<KeyValue> fieldCaptions = args.getFieldCaptions();
		Integer size = fieldCaptions.size();
	}

	@Override
	public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
		HRExportPlugin.super.beforeQueryPrimaryKeys(args);
	}

	@Override
	public void afterQueryData(AfterQueryDataEventArgs args) {
		HRExportPlugin.super.afterQueryData(args);
		List<DynamicObject> dataList = args.getDataList();
		for (DynamicObject dynamicObject : dataList) {
			String number = dynamicObject.getString("number");
			// String concatenation turns a null number into "null_777"; if index 1 is also the
			// number property, "A01" ends as "A01_777_999".
			dynamicObject.set("number", number + "_777");
			dynamicObject.set(1, dynamicObject.get(1) + "_999");
		}
	}

	@Override
	public void beforeWriteData(BeforeWriteDataEventArgs args) {
		HRExportPlugin.super.beforeWriteData(args);
		List<List<Object>> listDataRows = args.getListDataRows();
		for (List<Object> listDataRow : listDataRows) {
			System.out.println(listDataRow);
			// Each row needs at least three cells and must be mutable, or set throws; [a, b, c]
			// becomes [a, b, c_888].
			listDataRow.set(2, listDataRow.get(2) + "_888");
		}
	}
}
