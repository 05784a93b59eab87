package kd.hr.hies.formplugin;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.util.EntityTreeServiceHelper;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

/**
 * 引入引出模板表单插件：为主实体及每个关联实体各加一个字段配置页签
 */
public class TemplateConfEditPlugin extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 列表新增时预置选中的实体（bindEntityId 为编码，entity 为内码，二者相同）
        Object entity = getView().getFormShowParameter().getCustomParam("bindEntityId");
        entity = entity != null ? entity : getView().getFormShowParameter().getCustomParam("entity");
        if (entity != null) {
            getModel().beginInit();
            getModel().setValue("entity", entity);
            getModel().endInit();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        boolean isView = OperationStatus.VIEW == getView().getFormShowParameter().getStatus();
        getPageCache().put("treeLockFlag", isView ? "Y" : "N");
        showEntityTabs();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("entity".equals(e.getProperty().getName())) {
            TemplateFormCommonUtil.removeAllTabPage(getView());
            showEntityTabs();
        }
    }

    private void showEntityTabs() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        boolean canEdit = status != OperationStatus.VIEW;
        boolean isImport = "IMPT".equalsIgnoreCase((String) getModel().getValue("tmpltype"));
        Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap =
                EntityTreeServiceHelper.getnEntityMap(getModel().getEntryEntity("tpltreeentryentity"));
        DynamicObject main = (DynamicObject) getModel().getValue("entity");
        if (main != null) {
            addTab(main, (String) getModel().getValue("mainentityuniqueval"), isImport, canEdit, status, entityMap);
        }
        for (DynamicObject relation : getModel().getEntryEntity("entityrelation")) {
            DynamicObject rentity = relation.getDynamicObject("rentity");
            if (rentity != null) {
                addTab(rentity, relation.getString("entityuniqueval"), isImport, canEdit, status, entityMap);
            }
        }
        TemplateFormCommonUtil.activeMainEntityTabPage(getView());
    }

    private void addTab(DynamicObject entity, String uniqueVal, boolean isImport, boolean canEdit, OperationStatus status,
            Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap) {
        String number = entity.getString("number");
        // 该实体各分组（单据头、分录）的行按原顺序并为一个 map
        Map<String, LinkedHashMap<String, Object>> dataMap = new LinkedHashMap<>();
        entityMap.forEach((key, rows) -> {
            if (key.startsWith(number + ".")) {
                dataMap.putAll(rows);
            }
        });
        CustomTabPage tabPage = new CustomTabPage();
        tabPage.setTabPageKey(entity.getPkValue().toString());
        tabPage.setTabPageName(entity.getString("name"));
        TemplateFormCommonUtil.addTabPage(getView(), tabPage, number, isImport, false, Boolean.TRUE, Boolean.FALSE,
                canEdit, canEdit, uniqueVal, dataMap, status);
    }
}
