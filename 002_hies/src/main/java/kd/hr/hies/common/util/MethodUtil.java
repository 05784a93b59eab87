package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Shared static helpers of the import/export parts: task cache keys, request context, dotted keys,
 * main properties of base data and HR person F7s, sheet names, views by page id.
 */
public class MethodUtil {

    private static final Log LOGGER = LogFactory.getLog(MethodUtil.class);

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    /**
     * Main properties of the HR person F7 query entities: their number and name sit on the
     * referenced person ("person.number", "person.name").
     */
    private static final String PERSON_NUMBER = "person.number";

    private static final String PERSON_NAME = "person.name";

    /**
     * Key of a task's value in the app cache, shared by the task that writes it and the dialog that
     * reads it, e.g. ("123", "import", "status") gives "hies_import_123_status".
     */
    public static String getTaskCachePath(String taskId, String type, String key) {
        return String.join("_", "hies", type, taskId, key);
    }

    /**
     * App id used to route a service call or a job; the form's service app, "hies" when it has none.
     */
    public static String getRouteAppId(String serviceAppId) {
        return StringUtils.isBlank(serviceAppId) ? "hies" : serviceAppId;
    }

    /**
     * Makes a copy of the given context, with its trace id, the context of the current thread (a
     * worker started from a request).
     */
    public static void syncRequestTraceId(RequestContext rc) {
        if (rc == null || RequestContext.get() == rc) {
            return;
        }
        RequestContext copy = rc.copy();
        copy.setTraceId(rc.getTraceId());
        RequestContext.set(copy);
    }

    /**
     * "dept.number" gives "dept"; a key without a dot is returned unchanged.
     */
    public static String getLevelOneKey(String key) {
        if (key == null) {
            return null;
        }
        int index = key.indexOf('.');
        return index < 0 ? key : key.substring(0, index);
    }

    /**
     * "dept.number" gives "number"; a key without a dot is returned unchanged.
     */
    public static String getLastKey(String key) {
        if (key == null) {
            return null;
        }
        return key.substring(key.lastIndexOf('.') + 1);
    }

    /**
     * Query paths, on the entity owning the person field {@code propName}, of the person's number,
     * name and id: "number" gives "&lt;propName&gt;.person.number".
     */
    public static Map<String, Object> getHRPersonQueryField(String baseEntityId, String propName) {
        Map<String, Object> mainProp = getHRPersonMainProp(baseEntityId);
        Map<String, Object> queryField = new HashMap<>(4);
        mainProp.forEach((key, value) -> queryField.put(key, propName + "." + value));
        return queryField;
    }

    /**
     * Property names, on an HR person F7 query entity, of its "number", "name" and "id".
     */
    public static Map<String, Object> getHRPersonMainProp(String baseEntityId) {
        Map<String, Object> mainProp = new HashMap<>(4);
        mainProp.put(NUMBER, PERSON_NUMBER);
        mainProp.put(NAME, PERSON_NAME);
        mainProp.put("id", "id");
        return mainProp;
    }

    /**
     * Number and name property names of a base data entity (keys "number", "name"); a value is null
     * when the entity has no such property.
     */
    public static Map<String, Object> getBdMainProp(String baseEntityId) {
        Map<String, Object> mainProp = new HashMap<>(4);
        MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntityId);
        if (type instanceof BasedataEntityType) {
            BasedataEntityType bdType = (BasedataEntityType) type;
            mainProp.put(NUMBER, StringUtils.isBlank(bdType.getNumberProperty()) ? null : bdType.getNumberProperty());
            mainProp.put(NAME, StringUtils.isBlank(bdType.getNameProperty()) ? null : bdType.getNameProperty());
        } else {
            mainProp.put(NUMBER, type != null && type.getProperty(NUMBER) != null ? NUMBER : null);
            mainProp.put(NAME, type != null && type.getProperty(NAME) != null ? NAME : null);
        }
        return mainProp;
    }

    /**
     * Captions of the number and name columns of a base data field's F7 sheet (keys "number",
     * "name"): the captions of the base data's number and name properties.
     */
    public static Map<String, String> getBdNumberNameText(IDataEntityProperty prop) {
        Map<String, String> text = new HashMap<>(4);
        text.put(NUMBER, ResManager.loadKDString("编码", "MethodUtil_0", "hrmp-hies-common"));
        text.put(NAME, ResManager.loadKDString("名称", "MethodUtil_1", "hrmp-hies-common"));
        String baseEntityId = getBaseEntityId(prop);
        if (baseEntityId == null || prop instanceof IQueryProp) {
            return text;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntityId);
        Map<String, Object> mainProp = getBdMainProp(baseEntityId);
        for (String key : new String[] {NUMBER, NAME}) {
            String propName = (String) mainProp.get(key);
            IDataEntityProperty mainProperty = propName == null ? null : type.getProperty(propName);
            LocaleString caption = mainProperty == null ? null : mainProperty.getDisplayName();
            if (caption != null && StringUtils.isNotBlank(caption.getLocaleValue())) {
                text.put(key, caption.getLocaleValue());
            }
        }
        return text;
    }

    /**
     * Base data entity of a base data or multi base data field, null for other properties.
     */
    static String getBaseEntityId(IDataEntityProperty prop) {
        if (prop instanceof IBasedataField) {
            return ((IBasedataField) prop).getBaseEntityId();
        }
        if (prop instanceof MulBasedataProp) {
            return ((MulBasedataProp) prop).getBaseEntityId();
        }
        return null;
    }

    /**
     * Splits a list into {@code n} lists whose sizes differ by at most one, keeping the order:
     * [1..5] and 2 give [1,2,3] and [4,5].
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<>(n);
        int size = source.size();
        int quotient = size / n;
        int remainder = size % n;
        int start = 0;
        for (int i = 0; i < n; i++) {
            int end = start + quotient + (i < remainder ? 1 : 0);
            result.add(new ArrayList<>(source.subList(start, end)));
            start = end;
        }
        return result;
    }

    public static void printQfilters(QFilter[] qFilters, String tag) {
        if (qFilters == null) {
            LOGGER.info(tag + ": null");
            return;
        }
        LOGGER.info(tag + ": " + Arrays.stream(qFilters).filter(Objects::nonNull).map(QFilter::toString)
                .collect(Collectors.joining(" ; ")));
    }

    /**
     * Keeps the select fields whose first part is a property of the entity ("id" always stays).
     */
    public static Set<String> filterNotExistField(Set<String> fields, String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return fields.stream().filter(Objects::nonNull)
                .filter(field -> "id".equals(field) || type.getProperty(getLevelOneKey(field)) != null)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * For each base data field of the entity (entries included, HR person fields excluded), the
     * referable attributes of its base data, to be selected with the base data.
     */
    public static Map<String, Set<String>> getAllRefBdSelectedAtrr(String entityNumber) {
        Map<String, Set<String>> result = new HashMap<>(16);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (IDataEntityProperty prop : type.getAllFields().values()) {
            if (prop instanceof BasedataProp && !(prop instanceof IQueryProp)) {
                result.put(prop.getName(), new LinkedHashSet<>(TemplateExportAttrUtil.getF7ReferAttrsProp(prop).keySet()));
            }
        }
        return result;
    }

    /**
     * Numbers of the template's entities: the main entity first, then the related entities.
     */
    public static List<String> getTplAllEntitys(DynamicObject tpl) {
        Set<String> entities = new LinkedHashSet<>(4);
        DynamicObject entity = tpl.getDynamicObject("entity");
        if (entity != null) {
            entities.add(entity.getString("number"));
        }
        DynamicObjectCollection relations = tpl.getDynamicObjectCollection("entityrelation");
        if (relations != null) {
            for (DynamicObject relation : relations) {
                DynamicObject rentity = relation.getDynamicObject("rentity");
                if (rentity != null) {
                    entities.add(rentity.getString("number"));
                }
            }
        }
        return new ArrayList<>(entities);
    }

    /**
     * A sheet name not yet used in the workbook: {@code name} when free, else {@code base} with
     * "(1)", "(2)" ... appended, the base shortened to keep Excel's 31 characters.
     */
    public static String checkSheetRepeatName(String name, String base, int n, SXSSFWorkbook wb) {
        if (wb.getSheet(name) == null) {
            return name;
        }
        int next = n + 1;
        String suffix = "(" + next + ")";
        String shortBase = base.length() + suffix.length() > HIESUtil.MAX_SHEET_NAME
                ? base.substring(0, HIESUtil.MAX_SHEET_NAME - suffix.length()) : base;
        return checkSheetRepeatName(shortBase + suffix, base, next, wb);
    }

    /**
     * The view of an open page, found from any thread.
     */
    public static IFormView initFormView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    /**
     * The view of an open page without firing its plug-ins.
     */
    public static IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    /**
     * Facts on the machine that runs the named pool, passed to the task with its parameters.
     */
    public static Map<String, Integer> getThreadPoolKeyInfo(String poolName) {
        Map<String, Integer> info = new LinkedHashMap<>(4);
        info.put("processors", Runtime.getRuntime().availableProcessors());
        info.put("activeThreads", Thread.activeCount());
        LOGGER.info("getThreadPoolKeyInfo " + poolName + ": " + info);
        return info;
    }
}
