/*
 * Builds one field-configuration tab for each entity of an import or export template: the main
 * entity and each related entity of the "entityrelation" entry. Before any tab is drawn, the
 * template's tree entry "tpltreeentryentity" gets the rows it lacks for each entity, unchecked.
 * The whole entry is then grouped once by getEntityFieldMap, and each tab receives the rows of its
 * own entity. Changing the entity removes all tabs and rebuilds them; changing the template type
 * calls removeAllTabPageExEntity before rebuilding.
 */
package kd.hr.hies.formplugin;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.util.EntityTreeServiceHelper;
import kd.hr.hies.common.util.TemplateEntityFieldUtil;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

/**
 * 引入引出模板表单插件：为主实体及每个关联实体各加一个字段配置页签
 */
public class TemplateConfEditPlugin extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 列表新增时预置选中的实体（bindEntityId 为编码，entity 为内码，二者相同）
        Object entity = getView().getFormShowParameter().getCustomParam("bindEntityId");
        // bindEntityId wins; the "entity" parameter is read only when bindEntityId is absent.
        entity = entity != null ? entity : getView().getFormShowParameter().getCustomParam("entity");
        if (entity != null) {
            // The preset value is written between beginInit and endInit as initial data of the new
            // template; the tabs themselves are built later in afterBindData.
            getModel().beginInit();
            getModel().setValue("entity", entity);
            getModel().endInit();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        boolean isView = OperationStatus.VIEW == getView().getFormShowParameter().getStatus();
        // "Y" only when the form is opened in view status, otherwise "N".
        getPageCache().put("treeLockFlag", isView ? "Y" : "N");
        showEntityTabs();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("entity".equals(e.getProperty().getName())) {
            TemplateFormCommonUtil.removeAllTabPage(getView());
            showEntityTabs();
        } else if ("tmpltype".equals(e.getProperty().getName())) {
            TemplateFormCommonUtil.removeAllTabPageExEntity(getView());
            showEntityTabs();
        }
    }

    private void showEntityTabs() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        boolean canEdit = status != OperationStatus.VIEW;
        boolean isImport = "IMPT".equalsIgnoreCase((String) getModel().getValue("tmpltype"));
        // Missing rows are added for every entity before the entry is grouped, so the grouping
        // below also sees the new rows; built the other way round, fields new to the metadata
        // would not appear in the tabs.
        forEachEntity((entity, uniqueVal) -> addMissingTreeRows(entity.getString("number"), isImport));
        Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap =
                EntityTreeServiceHelper.getEntityFieldMap(getModel().getEntryEntity("tpltreeentryentity"));
        // canEdit is passed for two of the flags of addTabPage.
        forEachEntity((entity, uniqueVal) -> addTab(entity, uniqueVal, isImport, canEdit, status, entityMap));
        TemplateFormCommonUtil.activeMainEntityTabPage(getView());
    }

    /**
     * 主实体及每个关联实体，连同其唯一值
     */
    private void forEachEntity(BiConsumer<DynamicObject, String> action) {
        // The main entity takes its unique value from the header field mainentityuniqueval;
        // relation rows with no rentity are skipped.
        DynamicObject main = (DynamicObject) getModel().getValue("entity");
        if (main != null) {
            action.accept(main, (String) getModel().getValue("mainentityuniqueval"));
        }
        for (DynamicObject relation : getModel().getEntryEntity("entityrelation")) {
            DynamicObject rentity = relation.getDynamicObject("rentity");
            if (rentity != null) {
                action.accept(rentity, relation.getString("entityuniqueval"));
            }
        }
    }

    private void addTab(DynamicObject entity, String uniqueVal, boolean isImport, boolean canEdit, OperationStatus status,
            Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap) {
        String number = entity.getString("number");
        // 该实体各分组（单据头、分录）的行按原顺序并为一个 map
        Map<String, LinkedHashMap<String, Object>> dataMap = new LinkedHashMap<>();
        // Keys are prefixed with the entity number and a dot, as in "hies_testbill.billhead:7", so
        // entity "hr_bill" takes "hr_bill.billhead:…" but not "hr_bill2.billhead:…". A key met
        // later overwrites an equal key.
        entityMap.forEach((key, rows) -> {
            if (key.startsWith(number + ".")) {
                dataMap.putAll(rows);
            }
        });
        CustomTabPage tabPage = new CustomTabPage();
        // The tab key is the entity's primary key value, not its number.
        tabPage.setTabPageKey(entity.getPkValue().toString());
        tabPage.setTabPageName(entity.getString("name"));
        TemplateFormCommonUtil.addTabPage(getView(), tabPage, number, isImport, false, Boolean.TRUE, Boolean.FALSE,
                canEdit, canEdit, uniqueVal, dataMap, status);
    }

    /**
     * 字段页签按模板行勾选、取消字段：为该实体补齐模板缺少的行（未勾选），即根行（pid 为 0）、
     * 每个分组一行（单据头字段标识为空，分录为其标识）及字段树的每个字段一行
     */
    private void addMissingTreeRows(String number, boolean isImport) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
        // The empty text applies no search filter; the root's children are the parts of the entity
        // (header and entries), each holding its field nodes.
        TreeNode tree = new EntityTreeServiceHelper(null, number).buildEntityTreeNodes(type, isImport, "", false);
        // The root row is found by pid 0 alone, so its field number is only written when the row
        // is new.
        DynamicObject root = treeRow(type, 0L, number, false);
        for (TreeNode part : tree.getChildren()) {
            // The header part has the entity number as its id and is stored with an empty field
            // number; an entry part keeps its own id.
            DynamicObject group = treeRow(type, root.getLong("id"), number.equals(part.getId()) ? "" : part.getId(), false);
            for (TreeNode field : part.getChildren()) {
                // Field rows hang under the id of their group row, found or new.
                treeRow(type, group.getLong("id"), field.getId(), true);
            }
        }
    }

    /**
     * 该实体的行（根行按 pid 为 0 找，分组行按上级和字段标识，字段行按字段标识），没有时新增；
     * 字段行加在其分组行及其后字段行之后，因为 getEntityFieldMap 按行序分组
     */
    private DynamicObject treeRow(MainEntityType type, long pid, String fieldNumber, boolean isField) {
        // Matching needs the same entity and the same isfield flag. A field row matches on its
        // field number under any parent, a group row on its pid and trimmed field number, and the
        // root row on pid 0 alone.
        DynamicObjectCollection rows = getModel().getEntryEntity("tpltreeentryentity");
        int at = rows.size();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (type.getName().equals(row.getString("childentity")) && isField == row.getBoolean("isfield")
                    && (isField || pid == row.getLong("pid"))
                    && (pid == 0L || fieldNumber.equals(StringUtils.trimToEmpty(row.getString("fieldnumber"))))) {
                return row;
            }
            // at moves to just past the parent group row, then past each field row that directly
            // follows it. Example: rows [root id1, group id2, field A, field B, group id3] and a
            // new field under 2 give at 2, 3, then 4, so the row is inserted before group id3.
            // Non-field rows keep at = size and are appended.
            if (isField && (pid == row.getLong("id") || at == i && row.getBoolean("isfield"))) {
                at = i + 1;
            }
        }
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        // The id is drawn before saving because field rows added in the same pass use it as their
        // pid.
        row.set("id", DBServiceHelper.genLongIds("tpltreeentryentity", 1)[0]);
        row.set("pid", pid);
        row.set("childentity", type.getName());
        row.set("fieldnumber", fieldNumber);
        row.set("isfield", isField);
        if (isField) {
            IDataEntityProperty prop = type.getAllFields().get(fieldNumber);
            // The field number stands in as the caption when the property has no display name.
            row.set("fieldname", prop.getDisplayName() == null ? fieldNumber : prop.getDisplayName().toString());
            row.set("ismustinput", TemplateEntityFieldUtil.isMustInputField(prop));
        }
        getModel().createNewEntryRow("tpltreeentryentity", at, row);
        return row;
    }
}
