/*
 * Handles the OK button of the password form for encrypted entities. The entered value is compared
 * with ExportUtil.getEntityPwd for the formId custom parameter; on a mismatch, an error notice is
 * shown and the form stays open. On a match, the tplInfo JSON parameter is parsed into TplInfo and
 * passed, together with extParam, to ExportUtil.showProgressForm, and this form then closes.
 */
package kd.hr.expt.formplugin;

import java.util.EventObject;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.expt.common.dto.TplInfo;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.common.util.ExportUtil;

/**
 * 加密实体的引出密码界面：密码正确后打开引出进度界面
 */
public class HRExportPwdPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        FormShowParameter parameter = getView().getFormShowParameter();
        String password = (String) getModel().getValue("password");
        // Objects.equals also copes with a null value from an empty password field.
        if (!Objects.equals(ExportUtil.getEntityPwd(parameter.getCustomParam("formId")), password)) {
            getView().showErrorNotification(ResManager.loadKDString("密码错误，请重新输入。",
                    HiesExportRes.HRExportPwdPlugin_0.resId(), "hrmp-hies-export"));
            return;
        }
        TplInfo tplInfo = JSONObject.parseObject((String) parameter.getCustomParam("tplInfo"), TplInfo.class);
        ExportUtil.showProgressForm(tplInfo, getView(), parameter.getCustomParam("extParam"));
        getView().close();
    }
}
