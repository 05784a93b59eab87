package kd.hr.impt.core.validate;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.hr.impt.common.util.ImportUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the template header validators. Header column keys follow the template writer: a plain
 * field has its key ("age"), a multilingual field one column per language ("name.zh_CN"), and a
 * basedata field the attributes of its format ("dept.number" and "dept.name" for number,
 * "dept.name" for name, "dept.id" for id, "dept" alone for number_name).
 */
public abstract class AbstractTemplateValidator {

    /**
     * Error texts by code; each is formatted with the collected items joined by "、".
     */
    private static final Map<String, String> ERRORS = new HashMap<>(32);

    static {
        ERRORS.put("0", "引入模板“%s”不存在。");
        ERRORS.put("-6", "引入模板“%s”已禁用。");
        ERRORS.put("-3", "引入模板“%s”的实体与当前页面的实体不一致。");
        ERRORS.put("-4", "当前用户不能使用引入模板“%s”。");
        ERRORS.put("-2", "工作表“%s”的表头不完整。");
        ERRORS.put("-1", "没有可引入的数据。");
        ERRORS.put("1", "模板中未配置以下实体或分录：%s。");
        ERRORS.put("11", "缺少以下必录的实体或分录：%s。");
        ERRORS.put("2", "缺少以下必录字段：%s。");
        ERRORS.put("3", "模板中未配置以下字段：%s。");
        ERRORS.put("4", "缺少以下关联字段：%s。");
        ERRORS.put("10", "模板的实体与当前页面的实体不一致：%s。");
        ERRORS.put("6", "分录标识与当前分录不一致：%s。");
        ERRORS.put("7", "缺少以下必录字段：%s。");
        ERRORS.put("9", "当前分录中不存在以下字段：%s。");
    }

    /**
     * Appends the message of code for the collected items, located at the sheet and 1-based row
     * when both are given, then clears errInfo so the caller can reuse it. Nothing happens for an
     * empty errInfo. Messages are separated by line breaks.
     */
    protected void addErrMsg(String code, StringBuilder errMsg, String sheetName, int row, Collection<String> errInfo) {
        if (errInfo == null || errInfo.isEmpty()) {
            return;
        }
        String text = ERRORS.getOrDefault(code, "%s");
        String msg = String.format(ResManager.loadKDString(text, "AbstractTemplateValidator_" + code, "hrmp-hies-import"),
                String.join("、", errInfo));
        if (errMsg.length() > 0) {
            errMsg.append('\n');
        }
        if (StringUtils.isNotBlank(sheetName) && row > 0) {
            errMsg.append(String.format(ResManager.loadKDString("工作表“%1$s”第%2$d行：", "AbstractTemplateValidator_row",
                    "hrmp-hies-import"), sheetName, row));
        }
        errMsg.append(msg);
        errInfo.clear();
    }

    /**
     * The key suffix the header column of a basedata field carries for its format (blank format:
     * number): ".&lt;number prop&gt;", ".&lt;name prop&gt;", ".id", or "" for number_name and for
     * fields that are not basedata.
     */
    protected String getFieldSuffix(String bdFormat, IDataEntityProperty prop) {
        Set<String> suffixes = getBdSuffixes(bdFormat, prop);
        return suffixes.isEmpty() ? "" : suffixes.iterator().next();
    }

    /**
     * True when the header lacks the field: neither field + suffix nor, without a suffix, a
     * per-language column "field.xx" is present.
     */
    protected boolean hasMustFillFieldContains(String fieldSuffix, Collection<String> headerFields, String field) {
        if (headerFields == null) {
            return true;
        }
        if (headerFields.contains(field + fieldSuffix)) {
            return false;
        }
        String prefix = field + ".";
        return !StringUtils.isEmpty(fieldSuffix) || headerFields.stream().noneMatch(h -> h != null && h.startsWith(prefix));
    }

    /**
     * True when a header column key is not legal: it is none of the import fields, nor the id
     * column of an entity or entry in nonFields ("entry.id" or "entry_id"), nor a column of an
     * import field: a basedata field's column must carry a suffix its format writes, other fields
     * accept any "field.xx" column (languages, flex parts).
     */
    protected boolean hasReversalContains(Collection<String> nonFields, List<IDataEntityProperty> bdFields, String bdFormat,
                                          Collection<String> importFields, String headerField) {
        if (headerField == null || importFields.contains(headerField)) {
            return false;
        }
        String levelOne = ImportUtil.getLevelOneKey(headerField);
        if (nonFields != null && (nonFields.contains(levelOne) && headerField.equals(levelOne + ".id")
                || nonFields.stream().anyMatch(n -> headerField.equals(n + "_id")))) {
            return false;
        }
        if (levelOne.equals(headerField) || !importFields.contains(levelOne)) {
            return true;
        }
        IDataEntityProperty bdField = bdFields == null ? null : bdFields.stream()
                .filter(p -> levelOne.equals(p.getName())).findFirst().orElse(null);
        if (bdField == null) {
            return false;
        }
        Set<String> suffixes = getBdSuffixes(bdFormat, bdField);
        if ("number".equalsIgnoreCase(StringUtils.defaultIfBlank(bdFormat, "number"))) {
            suffixes.addAll(getBdSuffixes("name", bdField));
        }
        return !suffixes.contains(headerField.substring(levelOne.length()));
    }

    /**
     * The basedata and multi-basedata fields of the entity.
     */
    protected List<IDataEntityProperty> getBDFields(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().values().stream()
                .filter(p -> p instanceof BasedataProp || p instanceof MulBasedataProp)
                .collect(Collectors.toList());
    }

    private static Set<String> getBdSuffixes(String bdFormat, IDataEntityProperty prop) {
        Set<String> suffixes = new HashSet<>(2);
        if (!(prop instanceof IBasedataField)) {
            return suffixes;
        }
        String numberProp = "number";
        String nameProp = "name";
        if (!(prop instanceof IQueryProp) && ((IBasedataField) prop).getComplexType() instanceof BasedataEntityType) {
            BasedataEntityType type = ((IBasedataField) prop).getComplexType();
            numberProp = StringUtils.defaultIfBlank(type.getNumberProperty(), numberProp);
            nameProp = StringUtils.defaultIfBlank(type.getNameProperty(), nameProp);
        }
        String format = StringUtils.defaultIfBlank(bdFormat, "number").toLowerCase();
        if (prop instanceof ItemClassProp) {
            format = "name";
        }
        switch (format) {
            case "number":
                suffixes.add("." + numberProp);
                break;
            case "name":
                suffixes.add("." + nameProp);
                break;
            case "id":
                suffixes.add(".id");
                break;
            case "number_name":
                suffixes.add("");
                break;
            default:
                break;
        }
        return suffixes;
    }
}
