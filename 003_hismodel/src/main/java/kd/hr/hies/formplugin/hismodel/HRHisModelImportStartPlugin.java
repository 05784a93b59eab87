/*
 * Form plugin for the start page of a history-model import. It handles clicks on the registered
 * buttons and file labels, and reacts when the "updatetype" field changes. The download-step
 * button shows or hides the update-strategy panels depending on the operation type in "optype".
 * The start button refuses to go on while no update strategy is chosen. Both the click path and
 * the property-change path call dealUpdateType, so the "updatetype" entry in the JSON stored in
 * "extparam" follows the field's current value.
 */
package kd.hr.hies.formplugin.hismodel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.common.enu.OprCategory;

public class HRHisModelImportStartPlugin extends HRDataBaseEdit {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only keys registered here reach click(), so a new button needs both an entry in this
        // list and a case in the switch below.
        this.addClickListeners("btndowntpl", "lblviewhis", "btnupstep", "btndownstep",
                "btnstart", "btnstop", "btnbackground", "btndownerror", "btndownall", "btnreupload",
                "lblfilename1", "lblfilename2", "lblfilename3", "lblfilename4", "lblfilename5", "lblfilename6", "lblfilename7");
    }


    /**
     * 页面点击事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnreupload"://重新上传
                break;
            case "btndownstep"://基础数据准备 下载按钮
                String optype = this.getModelValStr("optype");
                // Update and update-and-new operations both let the user pick a strategy; any
                // other operation is treated as add-only.
                if (OprCategory.isUpdate(optype) || OprCategory.isUpdateAndNew(optype)) {
                    //更新操作
                    this.getView().setVisible(Boolean.TRUE, "flexupdatetype", "flexupdatetype2");
                    this.getView().setEnable(Boolean.TRUE, "radnonupd", "radcover"); //默认都可选
                } else {
                    //新增操作
                    this.getView().setVisible(Boolean.FALSE, "flexupdatetype", "flexupdatetype2");
                    this.getView().setEnable(Boolean.TRUE, "radnonupd", "radcover");
                    // Add-only operations have no strategy choice, so the type is forced to "0"
                    // before dealUpdateType copies it into extparam.
                    this.getModel().setValue("updatetype", "0");//新增 把更新类型设置为全新新增
                }
                // Called in both branches, so extparam records the value the field holds right
                // now, including a forced "0".
                dealUpdateType();
                break;
            case "btnupstep"://导入设置 上传按钮

                break;
            case "btnstart"://导入设置 启动按钮
                String updateType = (String) this.getModel().getValue("updatetype");
                // An empty strategy shows an error and returns, so nothing after this check runs
                // for the start button.
                if (HRStringUtils.isEmpty(updateType)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择更新策略", "HRHisModelImportStartPlugin_1", "hrmp-hies-ext"));
                    return;
                }

                break;
        }
    }

    /**
     * 属性值改变【更新事件】
     *
     * @param e 属性value
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "updatetype":
                dealUpdateType();
                break;
        }
    }

    /**
     * Parses extparam as a JSON map, or starts an empty map when it is blank. It then puts or
     * overwrites the "updatetype" key and writes the JSON back, keeping every other key. Example:
     * extparam {"a":"1"} with updatetype "0" becomes {"a":"1","updatetype":"0"}.
     */
    private void dealUpdateType() {
        String updateType = (String) this.getModel().getValue("updatetype");
        String extParam = (String) this.getModel().getValue("extparam");
        Map<String, String> extParamMap;
        if (StringUtils.isNotBlank(extParam)) {
            extParamMap = SerializationUtils.fromJsonString(extParam, Map.class);
        } else {
            extParamMap = new HashMap<>(8);
        }
        extParamMap.put("updatetype", updateType);
        this.getModel().setValue("extparam", SerializationUtils.toJsonString(extParamMap));
    }
}
