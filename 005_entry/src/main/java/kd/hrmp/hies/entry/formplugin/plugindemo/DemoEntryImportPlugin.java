/*
 * Import plugin with an empty context-init hook and a pre-validation hook that walks every bill
 * data item and reads hbjm_job.agenu.number, logging any exception instead of letting it escape.
 * The constants hold the template's first sheet name, entity and entry field numbers, a custom
 * field key and a flow-control flag key.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/**
 * 导入插件测试
 * @see HREntryImportPlugin
 */
public class DemoEntryImportPlugin implements HREntryImportPlugin {
    private boolean hasHis = false;
    private static final Log LOGGER = LogFactory.getLog(DemoEntryImportPlugin.class);

    /**
   *【标准导入】模板动态生成第一个个sheet页名称
   */
    public static final String ENTITY_NAME = "kdtest_hrcs_hansdemo46";
    /**
   * 实体字段的编号
   */
    public static final String UPDATE_ENTITY_FIELD = "kdtest_textfield";

    /**
   * 单据体字段
   */
    public static final String ENTITY_FIELD = "textfield";

    /**
   * 自定义字段
   */
    public static final String CUS_FIELD = "cusfield";

    /**
   * 流程控制标识
   */
    public static final String CONTROL_FLAG = "controlFlag";

    @Override
    public void afterInitContext(AfterInitContextArgs args) {

    }


    /**
   * 校验前读取职位的agenu信息，异常时记录日志
   */
    @Override
    public void beforeValidate(BeforeValidateEventArgs args){
        args.getBillDatas().forEach((data)->{
            try {
                // If hbjm_job is absent, fastjson's getJSONObject returns null and the chained get
                // throws NullPointerException, and a non-object agenu throws ClassCastException;
                // both land in the catch, so one bad item never stops the loop or the validation.
                JSONObject agenu = (JSONObject) data.getData().getJSONObject("hbjm_job").get("agenu");
                if(agenu!=null){
                    agenu.get("number");
                }
            }catch (Exception e){
                LOGGER.error(e);
            }
        });
    }

}
