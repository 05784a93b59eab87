/*
 * Handles the OK button of the template selection list. When at least one row is selected, only
 * the first row's hies_diaetplconf record is loaded, and its id and name go into a TplInfo along
 * with extParam from the form parameters. An encrypted formId leads to the password form first;
 * otherwise the progress form opens directly. Either way the list then closes, while a click with
 * no selection does nothing.
 */
package kd.hr.expt.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.expt.common.dto.TplInfo;
import kd.hr.expt.common.util.ExportUtil;

/**
 * 引出模板选择列表（hies_expttplselectbyexpt / hies_expttplselectbyimpt）：确定所选模板后，
 * 以该模板打开引出进度界面（加密实体先打开密码界面），并关闭列表
 */
public class HRExportTplSelectPlugin extends AbstractListPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        ListSelectedRowCollection rows = getSelectedRows();
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey()) || rows.isEmpty()) {
            return;
        }
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "hies_diaetplconf");
        TplInfo tplInfo = new TplInfo();
        tplInfo.setTplPkId(tpl.getLong("id"));
        tplInfo.setTplName(tpl.getString("name"));
        FormShowParameter parameter = getView().getFormShowParameter();
        String extParam = parameter.getCustomParam("extParam");
        if (ExportUtil.isEntityEncrypt(parameter.getCustomParam("formId"), null)) {
            ExportUtil.showEntityPwdForm(tplInfo, getView(), extParam);
        } else {
            ExportUtil.showProgressForm(tplInfo, getView(), extParam);
        }
        getView().close();
    }
}
