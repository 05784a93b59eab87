/*
 * Runs two upgrade passes over every saved template. Each pass loads all templates, walks each
 * template's tree rows and skips rows that are not plain fields, are custom fields, have no child
 * entity or already hold the target value. It fills each remaining row from entity metadata and
 * saves only the templates in which at least one row changed, in one call. A metadata lookup that
 * throws is logged and treated as nothing to fill, so one broken entity does not stop the pass.
 * The two passes share the loading, filtering and saving helpers but not any state, so either can
 * run on its own.
 */
package kd.hr.hies.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hies.common.util.TemplateEntityFieldUtil;

/**
 * Upgrades of saved templates made before a template kept the base data format of its fields and
 * the entity description of its fields. Both only fill what is empty, so running them each time
 * the template list opens changes nothing once done.
 */
public class UpdateTplDataService {

    private static final Log LOGGER = LogFactory.getLog(UpdateTplDataService.class);

    private static final String ENTITY_TPL = "hies_diaetplconf";

    private static final String ENTRY_TREE = "tpltreeentryentity";

    /**
     * Lists every property either pass reads or sets: id and tmpltype on the template, and on each
     * tree row the filter fields (isfield, iscusfield, childentity, fieldnumber) plus the targets
     * imptattr, exptattr, issheet and entitydescription.
     */
    private static final String SELECT_FIELDS = "id,tmpltype,tpltreeentryentity.childentity,tpltreeentryentity.fieldnumber,"
            + "tpltreeentryentity.isfield,tpltreeentryentity.iscusfield,tpltreeentryentity.imptattr,"
            + "tpltreeentryentity.exptattr,tpltreeentryentity.issheet,tpltreeentryentity.entitydescription";

    /**
     * Gives each base data field of a template without a format its default one: "imptattr" (and
     * "issheet" = "0") in import templates, "exptattr" in export templates.
     */
    public static void updateTplF7FieldFormatConfig() {
        // Collects the templates to save, so all of them are written in one save at the end.
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject tpl : loadTemplates()) {
            // Any tmpltype other than IMPT in any case, including null or blank, is treated as an
            // export template and gets exptattr.
            boolean isImport = "IMPT".equalsIgnoreCase(tpl.getString("tmpltype"));
            String attr = isImport ? "imptattr" : "exptattr";
            // Caches the format config per child entity for this template, so each entity's
            // metadata is read once per template rather than once per row.
            Map<String, Map<String, Map<String, Object>>> configs = new HashMap<>(4);
            boolean tplChanged = false;
            for (DynamicObject row : tpl.getDynamicObjectCollection(ENTRY_TREE)) {
                String entity = row.getString("childentity");
                // The check on the target attribute skips rows that already hold a value, so a
                // second run changes nothing.
                if (!row.getBoolean("isfield") || row.getBoolean("iscusfield") || StringUtils.isBlank(entity)
                        || StringUtils.isNotBlank(row.getString(attr))) {
                    continue;
                }
                // An entity whose lookup fails maps to an empty config, so all its rows are
                // skipped at the next check.
                Map<String, Map<String, Object>> config = configs.computeIfAbsent(entity, key -> getConfig(key, isImport));
                // The config is keyed by field number, and the default format sits under "val" of
                // that field's map.
                Map<String, Object> format = config.get(row.getString("fieldnumber"));
                if (format == null || StringUtils.isBlank((String) format.get("val"))) {
                    continue;
                }
                row.set(attr, format.get("val"));
                // Import rows also get issheet "0", but only when it is blank, so an existing
                // issheet is kept.
                if (isImport && StringUtils.isBlank(row.getString("issheet"))) {
                    row.set("issheet", "0");
                }
                tplChanged = true;
            }
            if (tplChanged) {
                changed.add(tpl);
            }
        }
        save(changed, "updateTplF7FieldFormatConfig");
    }

    /**
     * Gives each field of a template without an entity description the name of the entity (the
     * bill or its entry) the field belongs to, as {entity key: multi-language name}.
     */
    public static void updateTplEntitydescription() {
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject tpl : loadTemplates()) {
            boolean tplChanged = false;
            for (DynamicObject row : tpl.getDynamicObjectCollection(ENTRY_TREE)) {
                String entity = row.getString("childentity");
                if (!row.getBoolean("isfield") || row.getBoolean("iscusfield") || StringUtils.isBlank(entity)
                        || StringUtils.isNotBlank(row.getString("entitydescription"))) {
                    continue;
                }
                // This is null when the entity or field is unknown or the field has no parent, and
                // then the row stays empty.
                String description = getEntityDescription(entity, row.getString("fieldnumber"));
                if (description != null) {
                    row.set("entitydescription", description);
                    tplChanged = true;
                }
            }
            if (tplChanged) {
                changed.add(tpl);
            }
        }
        save(changed, "updateTplEntitydescription");
    }

    /**
     * An empty QFilter array puts no condition on the query, so every template is loaded.
     */
    private static DynamicObject[] loadTemplates() {
        return BusinessDataServiceHelper.load(ENTITY_TPL, SELECT_FIELDS, new QFilter[0]);
    }

    /**
     * The returned map goes from field number to a format map holding the default under "val".
     */
    private static Map<String, Map<String, Object>> getConfig(String entity, boolean isImport) {
        try {
            return isImport ? TemplateEntityFieldUtil.getImportF7BdFormatConfig(entity)
                    : TemplateEntityFieldUtil.getExportF7BdFormatConfig(entity);
        } catch (RuntimeException e) {
            // An entity whose metadata is gone leaves its rows as they are.
            LOGGER.warn("UpdateTplDataService: no metadata of " + entity, e);
            return new HashMap<>(0);
        }
    }

    /**
     * Builds a JSON object with one key, the owning entity's name, whose value is itself the JSON
     * of the display name. For a field of entry "e1" the result has the form {"e1":"<LocaleString
     * JSON>"}, with the name JSON nested as a string.
     */
    private static String getEntityDescription(String entity, String fieldNumber) {
        MainEntityType type;
        try {
            type = EntityMetadataCache.getDataEntityType(entity);
        } catch (RuntimeException e) {
            LOGGER.warn("UpdateTplDataService: no metadata of " + entity, e);
            return null;
        }
        // A null type or an unknown field number both end in null.
        IDataEntityProperty prop = type == null ? null : type.getAllFields().get(fieldNumber);
        if (prop == null || prop.getParent() == null) {
            return null;
        }
        IDataEntityType owner = prop.getParent();
        // Falls back to a LocaleString made from the entity key when the entity has no display
        // name.
        LocaleString name = owner.getDisplayName() == null ? new LocaleString(owner.getName()) : owner.getDisplayName();
        Map<String, String> description = new LinkedHashMap<>(2);
        description.put(owner.getName(), SerializationUtils.toJsonString(name));
        return SerializationUtils.toJsonString(description);
    }

    /**
     * Does nothing for an empty list. Otherwise all changed templates are saved in one call and
     * their count is logged under the step name.
     */
    private static void save(List<DynamicObject> templates, String step) {
        if (!templates.isEmpty()) {
            SaveServiceHelper.save(templates.toArray(new DynamicObject[0]));
            LOGGER.info("UpdateTplDataService." + step + " upgraded templates: " + templates.size());
        }
    }
}
