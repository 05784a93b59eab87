package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

/**
 * Which fields of an entity a template may hold, and the default base data formats of its fields.
 */
public class TemplateEntityFieldUtil {

    private static final Log LOGGER = LogFactory.getLog(TemplateEntityFieldUtil.class);

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    public static TemplateEntityFieldUtil newInstance() {
        return new TemplateEntityFieldUtil();
    }

    /**
     * The design fields on the entity's form that an import template may hold (importable and not
     * a status, check box, radio, modifier, picture, avatar, icon, attachment or print count field,
     * see {@link TemplateFormCommonUtil#isValid}), or for an export template the exportable ones.
     * Empty when the entity has no form (a query entity).
     */
    public static List<EntityItem<?>> filterEntityItems(MainEntityType mainEntityType, boolean isImport) {
        List<EntityItem<?>> items = new ArrayList<>(16);
        String formId = MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form);
        if (StringUtils.isBlank(formId)) {
            LOGGER.info("filterEntityItems: no form of " + mainEntityType.getName());
            return items;
        }
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        for (ControlAp<?> ap : formMetadata.getItems()) {
            if (ap instanceof FieldAp) {
                Field<?> field = ((FieldAp) ap).getField();
                if (field != null && (isImport ? TemplateFormCommonUtil.isValid(field) : field.getFeatures().isExportable())) {
                    items.add(field);
                }
            }
        }
        return items;
    }

    /**
     * Whether the runtime property is one of the given design fields (same key).
     */
    public boolean isPropertyImport(List<EntityItem<?>> items, IDataEntityProperty prop) {
        for (EntityItem<?> item : items) {
            if (prop.getName().equals(item.getKey())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMustInputField(IDataEntityProperty prop) {
        return prop instanceof FieldProp && ((FieldProp) prop).isMustInput();
    }

    /**
     * Field tree of the parameter's entity for the field picker: the root is the entity, its
     * children the header fields ("entity.field"), then, when {@code includeEntry}, one node per
     * entry ("entity.entry") with its fields ("entity.entry.field"). A field is listed when the
     * template type allows it (see {@link #filterEntityItems}), its name is not in {@code filter},
     * it matches {@code searchText} (name or key) and it is not the key field unless the parameter
     * asks for it. With {@code includeRefProps} a base data field also lists the referable
     * attributes of its base data ("entity.field.attr").
     */
    public static TreeNode buildBillTreeNodes(IFormView view, QueryEntityTreeBuildParameter param, boolean includeRefProps,
            String searchText, boolean includeEntry, List<String> filter) {
        MainEntityType mainType = param.getEntityType();
        String entityNumber = mainType.getName();
        IFormView templateView = view.getParentView();
        boolean isImport = templateView == null
                || "IMPT".equalsIgnoreCase((String) templateView.getModel().getValue("tmpltype"));
        List<EntityItem<?>> items = filterEntityItems(mainType, isImport);
        TemplateEntityFieldUtil util = newInstance();
        TreeNode root = new TreeNode("", entityNumber, getCaption(mainType.getDisplayName(), entityNumber), entityNumber);
        root.setIsOpened(true);
        List<TreeNode> children = new ArrayList<>(16);
        for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
            EntityType entityType = entry.getValue();
            boolean isHead = entityType instanceof MainEntityType;
            if (entityType instanceof SubEntryType || entityType instanceof LinkEntryType
                    || entityType instanceof NameVersionEntryType || (!isHead && !includeEntry)) {
                continue;
            }
            String parentId = isHead ? entityNumber : entityNumber + "." + entityType.getName();
            List<TreeNode> fieldNodes = new ArrayList<>(16);
            for (IDataEntityProperty prop : entityType.getFields().values()) {
                if (prop.getName() == null || filter.contains(prop.getName()) || !util.isPropertyImport(items, prop)
                        || (prop instanceof PKFieldProp && !param.isIncludePKField())) {
                    continue;
                }
                String caption = getCaption(prop.getDisplayName(), prop.getName());
                if (StringUtils.isNotBlank(searchText) && !StringUtils.containsIgnoreCase(caption, searchText)
                        && !StringUtils.containsIgnoreCase(prop.getName(), searchText)) {
                    continue;
                }
                String nodeId = parentId + "." + prop.getName();
                TreeNode fieldNode = new TreeNode(parentId, nodeId, caption + "(" + prop.getName() + ")", nodeId);
                if (includeRefProps && (prop instanceof BasedataProp || prop instanceof MulBasedataProp)) {
                    List<TreeNode> attrNodes = new ArrayList<>(8);
                    for (IDataEntityProperty attr : TemplateExportAttrUtil.getF7ReferAttrsProp(prop).values()) {
                        String attrId = nodeId + "." + attr.getName();
                        attrNodes.add(new TreeNode(nodeId, attrId, getCaption(attr.getDisplayName(), attr.getName()), attrId));
                    }
                    fieldNode.setChildren(attrNodes);
                }
                fieldNodes.add(fieldNode);
            }
            if (isHead) {
                children.addAll(0, fieldNodes);
            } else if (!fieldNodes.isEmpty()) {
                TreeNode entryNode = new TreeNode(entityNumber, parentId, String.format(Locale.ROOT,
                        ResManager.loadKDString("%s(分录)", "TemplateFieldUtil_6", "hrmp-hies-import"),
                        getCaption(entityType.getDisplayName(), entityType.getName())), parentId);
                entryNode.setIsOpened(true);
                entryNode.setChildren(fieldNodes);
                children.add(entryNode);
            }
        }
        root.setChildren(children);
        return root;
    }

    private static String getCaption(Object displayName, String name) {
        return displayName == null || StringUtils.isBlank(displayName.toString()) ? name : displayName.toString();
    }

    /**
     * Import format of each base data field of the entity (entries included), by field key:
     * "val" the default ("number", or "name" when the base data has no number) and "canEdit"
     * (Boolean.TRUE when the base data has both, so the user may choose another format).
     */
    public static Map<String, Map<String, Object>> getImportF7BdFormatConfig(String entityNumber) {
        Map<String, Map<String, Object>> config = new HashMap<>(16);
        for (Map.Entry<String, IDataEntityProperty> entry : getBdFields(entityNumber).entrySet()) {
            IDataEntityProperty prop = entry.getValue();
            String baseEntityId = MethodUtil.getBaseEntityId(prop);
            Map<String, Object> mainProp = prop instanceof IQueryProp ? MethodUtil.getHRPersonMainProp(baseEntityId)
                    : MethodUtil.getBdMainProp(baseEntityId);
            boolean hasNumber = mainProp.get(NUMBER) != null;
            boolean hasName = mainProp.get(NAME) != null;
            Map<String, Object> format = new HashMap<>(4);
            format.put("val", hasNumber || !hasName ? NUMBER : NAME);
            format.put("canEdit", hasNumber && hasName ? Boolean.TRUE : Boolean.FALSE);
            config.put(entry.getKey(), format);
        }
        return config;
    }

    /**
     * Export attributes of each base data field of the entity (entries included), by field key:
     * "val" the default comma list, the base data's number and name properties.
     */
    public static Map<String, Map<String, Object>> getExportF7BdFormatConfig(String entityNumber) {
        Map<String, Map<String, Object>> config = new HashMap<>(16);
        for (Map.Entry<String, IDataEntityProperty> entry : getBdFields(entityNumber).entrySet()) {
            Map<String, Object> mainProp = MethodUtil.getBdMainProp(MethodUtil.getBaseEntityId(entry.getValue()));
            List<String> props = new ArrayList<>(2);
            for (String key : new String[] {NUMBER, NAME}) {
                if (mainProp.get(key) != null) {
                    props.add((String) mainProp.get(key));
                }
            }
            Map<String, Object> format = new HashMap<>(2);
            format.put("val", String.join(",", props));
            config.put(entry.getKey(), format);
        }
        return config;
    }

    /**
     * The base data and multi base data fields of the entity, entries included, by key.
     */
    private static Map<String, IDataEntityProperty> getBdFields(String entityNumber) {
        Map<String, IDataEntityProperty> result = new LinkedHashMap<>(16);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (IDataEntityProperty prop : type.getAllFields().values()) {
            if (MethodUtil.getBaseEntityId(prop) != null) {
                result.put(prop.getName(), prop);
            }
        }
        return result;
    }
}
